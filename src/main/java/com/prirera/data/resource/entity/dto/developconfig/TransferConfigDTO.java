/*
 * Lombok @Data holder of a single login name.
 */
package com.prirera.data.resource.entity.dto.developconfig;

import lombok.Data;

@Data
public class TransferConfigDTO {
    private String loginName;
}
