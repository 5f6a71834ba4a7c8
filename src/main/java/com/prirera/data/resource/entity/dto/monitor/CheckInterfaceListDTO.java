/*
 * A single nullable Boolean whose Lombok accessors are getIsAll and setIsAll.
 */
package com.prirera.data.resource.entity.dto.monitor;

import lombok.Data;

@Data
public class CheckInterfaceListDTO {
    private Boolean isAll;
}
