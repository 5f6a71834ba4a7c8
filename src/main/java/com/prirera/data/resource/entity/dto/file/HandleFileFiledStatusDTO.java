/*
 * Holds one filedId with a new and an old filed status, all nullable wrappers.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class HandleFileFiledStatusDTO {

    private Long filedId;

    private Integer newFiledStatus;

    private Integer oldFiledStatus;
}
