/*
 * Lombok @Data payload for showing child rows: data holds each row as a String-keyed map of
 * values. Alongside it sit two item lists, a naturalKeyList, Integer flags for a file table and
 * extended fields, and fileTableId.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class ChildDetailShowVO {
    private List<Map<String, Object>> data;
    private List<DataFillingInformationItemVO> inInformationItemList;
    private List<DataFillingInformationItemVO> fileInInformationItemList;
    private Integer isHaveFileInfoTable;
    private Integer isHaveExtendedField;
    private List<String> naturalKeyList;
    private Long fileTableId;
}
