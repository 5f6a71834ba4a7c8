package com.prirera.data.resource.entity.dto.monitor;

import lombok.Data;

/**
 * Holds a page index and a page size, both nullable Integers.
 */
@Data
public class MonitorQueryDTO {
    private Integer pageIndex;
    private Integer pageSize;
}
