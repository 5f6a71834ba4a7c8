/*
 * Adds a data item id to the inherited query model; equals and hashCode also compare the inherited
 * query fields.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GetDataItemUsageDTO extends QueryModelDTO {

    private Long dataItemId;
}
