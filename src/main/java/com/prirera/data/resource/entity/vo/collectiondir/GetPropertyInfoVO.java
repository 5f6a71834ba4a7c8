/*
 * Lombok @Data view of one property with an Integer isSelected marker; Lombok names the accessors
 * getPropertyCNName and setPropertyCNName.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

@Data
public class GetPropertyInfoVO {
    private Long propertyId;
    private String propertyCNName;
    private Integer isSelected;
}
