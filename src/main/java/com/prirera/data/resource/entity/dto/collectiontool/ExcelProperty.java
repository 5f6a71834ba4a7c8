/*
 * CollectionProperty subtype whose constructor passes all three values to the parent's all-args
 * constructor. Because callSuper is true, equals and hashCode include the parent's fields.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ExcelProperty extends CollectionProperty {

    public ExcelProperty(String propertyName, String propertyValue, String propertyType) {
        super(propertyName, propertyValue, propertyType);
    }
}
