/*
 * A code value and name pair that can be built empty or with both fields through the Lombok
 * constructors.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetNextDataRangeValueVO {
    private String codeValue;
    private String codeName;
}
