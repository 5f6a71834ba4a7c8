/*
 * An ordered list of String ids, unlike the Long ids used elsewhere.
 */
package com.prirera.data.resource.entity.dto.monitor;

import lombok.Data;

import java.util.List;

@Data
public class DragDataTableDTO {
    private List<String> ids;
}
