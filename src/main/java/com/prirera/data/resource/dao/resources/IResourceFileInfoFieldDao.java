package com.prirera.data.resource.dao.resources;

import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Fields of resource file tables (dc_res_file_info_field). SQL in mapper/resources/IResourceFileInfoFieldDao.xml. A
 * deleted field keeps its row with is_delete = 1: selectFileInfoField returns it, the other reads skip it. The where
 * fragments handed in (whereSql) may name a column by its snake_case name or its property name (fieldid, ...).
 */
public interface IResourceFileInfoFieldDao {

    /**
     * All fields of the table in field order. MyBatis keys statements by method name, so this overload has no statement
     * of its own: it is the two-argument one without a where fragment.
     */
    default List<ResFileInfoFieldPO> selectFileInfoFieldsByFileTableId(Long fileTableId) {
        return selectFileInfoFieldsByFileTableId(fileTableId, null);
    }

    /**
     * whereSql: conditions (with their leading "and"), order and paging appended to "file_table_id = ?"; without an
     * order the fields come in field order.
     */
    List<ResFileInfoFieldPO> selectFileInfoFieldsByFileTableId(@Param("fileTableId") Long fileTableId, @Param("whereSql") String whereSql);

    Integer selectFileInfoFieldsCountByFileTableId(@Param("fileTableId") Long fileTableId, @Param("whereSql") String whereSql);

    ResFileInfoFieldPO selectFileInfoField(Long fieldId);

    List<ResFileInfoFieldPO> getFieldByNameAndFileTableId(@Param("fieldName") String fieldName, @Param("fileTableId") Long fileTableId,
                                                          @Param("fieldId") Long fieldId);

    List<Long> getFieldIdsByCodeAndCategory(@Param("fieldCode") String fieldCode, @Param("dataCategory") Integer dataCategory);

    Integer getFileInfoFieldOrderMax(Long fileTableId);

    /**
     * The number of fields of the table that are not system fields.
     */
    Integer getMaxFileLength(Long fileTableId);

    Integer selectSystemFieldCountById(Long fileTableId);

    /**
     * whereSql: a list-delete condition (ListDeleteUtil), without leading "and"; empty for all fields.
     */
    List<Long> getDelIds(@Param("fileTableId") Long fileTableId, @Param("whereSql") String whereSql);

    List<ResFileInfoFieldPO> selectFileItemByDataRange(Long dataRange);

    int insertFileInfoField(ResFileInfoFieldPO resFileInfoFieldPO);

    int insertFileInfoFieldList(List<ResFileInfoFieldPO> resFileInfoFieldList);

    int updateFileInfoFieldSelective(ResFileInfoFieldPO resFileInfoFieldPO);

    int setDataRangeNull(Long fieldId);

    /**
     * param: dataRange (the code table id now referenced), newDataRange (the one to reference instead).
     */
    Boolean updateDataRangeByDataRange(Map<String, Object> param);

    /**
     * param: fieldId, dataRange, data_range_config.
     */
    Integer setDataRangeByFieldId(Map<String, Object> param);

    int deleteFileInfoField(Long fieldId);

    int delFileFieldListByFileTableId(Long fileTableId);
}
