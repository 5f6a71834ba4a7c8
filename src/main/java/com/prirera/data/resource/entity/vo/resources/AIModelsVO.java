/*
 * Declares no fields, so Lombok supplies only equals, hashCode and toString.
 */
package com.prirera.data.resource.entity.vo.resources;

import lombok.Data;

@Data
public class AIModelsVO {
}
