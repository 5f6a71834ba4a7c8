/*
 * Lombok @Data view pairing a directoryId with one property's id, propertyCnName, current
 * propertyValue and an Integer isRequired.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

@Data
public class GetResDirectoryPropertyVO {
    private Long directoryId;
    private Long propertyId;
    private String propertyCnName;
    private String propertyValue;
    private Integer isRequired;
}
