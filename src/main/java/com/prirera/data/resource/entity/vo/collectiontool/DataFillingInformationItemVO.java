/*
 * Describes one input field: its code and name, required and primary-key flags, data type with
 * length and scale, rule and rule text, range settings, and the value entered for it.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

@Data
public class DataFillingInformationItemVO {
    private Long id;
    private String infoItemCode;
    private String infoItemName;
    private Integer isRequired;
    private Integer isPrimaryKey;
    private String dataType;
    private Integer dataLength;
    private Integer dataScale;
    private String datarule;
    private String dataRuleDescription;
    private Long dataRange;
    private String dataRangeConfig;
    private String dataRangeSplitSymbol;
    /**
     * Typed as Object, so it can hold a value of any type the field takes.
     */
    private Object informationItemValue;
}
