/*
 * Pairs a list of field descriptions with rows of data, where each row is a map from name to
 * value.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class DataFillingFieldTableVO {
    private List<DataFillingInformationItemVO> fieldList;
    private List<Map<String, Object>> data;
}
