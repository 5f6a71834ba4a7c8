/*
 * Links an info item, by id and name, to a code table and a range.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class InfoItemDataRangeVO {

    private String codeTableIdentifier;

    private Long dataRange;

    private Long infoItemId;

    private String infoItemName;
}
