/*
 * Lombok @Data description of a child table without row data, with the same flags, naturalKeyList
 * and fileTableId as ChildDetailShowVO but a single childInformationItemList.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class ChildDetailVO {
    private List<DataFillingInformationItemVO> childInformationItemList;
    private Integer isHaveFileInfoTable;
    private Integer isHaveExtendedField;
    private List<String> naturalKeyList;
    private Long fileTableId;
}
