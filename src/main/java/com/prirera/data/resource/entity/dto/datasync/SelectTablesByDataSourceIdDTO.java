/*
 * Has no fields, so Lombok gives only equals, hashCode and toString, and any two instances are
 * equal.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class SelectTablesByDataSourceIdDTO {
}
