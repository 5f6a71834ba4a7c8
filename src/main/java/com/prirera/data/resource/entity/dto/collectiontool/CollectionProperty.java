/*
 * Name, value and type triple. Lombok supplies the no-argument and three-argument constructors.
 * The hand-written two-argument constructor leaves propertyType null.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectionProperty {
    private String propertyName;
    private String propertyValue;
    private String propertyType;

    public CollectionProperty(String propertyName, String propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }
}
