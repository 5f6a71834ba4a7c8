package com.prirera.data.resource.dao.file;

import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Fields of file tables (dc_file_info_field). SQL in mapper/file/IFileInfoFieldDao.xml. A deleted field keeps its row
 * with is_delete = 1: selectFileInfoField returns it, the other reads skip it. The where fragments handed in (whereSql)
 * may name a column by its snake_case name or its property name (fieldid, `fieldCode`, ...).
 */
public interface IFileInfoFieldDao {

    /**
     * All fields of the table in field order. MyBatis keys statements by method name, so this overload has no statement
     * of its own: it is the two-argument one without a where fragment.
     */
    default List<FileInfoFieldPO> selectFileInfoFieldsByFileTableId(Long fileTableId) {
        return selectFileInfoFieldsByFileTableId(fileTableId, null);
    }

    /**
     * whereSql: conditions (with their leading "and"), order and paging appended to "file_table_id = ?"; without an
     * order the fields come in field order.
     */
    List<FileInfoFieldPO> selectFileInfoFieldsByFileTableId(@Param("fileTableId") Long fileTableId, @Param("whereSql") String whereSql);

    Integer selectFileInfoFieldsCountByFileTableId(@Param("fileTableId") Long fileTableId, @Param("whereSql") String whereSql);

    FileInfoFieldPO selectFileInfoField(Long fieldId);

    List<FileInfoFieldPO> getFieldByNameAndFileTableId(@Param("fieldName") String fieldName, @Param("fileTableId") Long fileTableId,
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

    List<FileInfoFieldPO> selectFileItemByDataRange(Long dataRange);

    int insertFileInfoField(FileInfoFieldPO fileInfoFieldPO);

    int insertFileInfoFieldList(List<FileInfoFieldPO> fileInfoFieldList);

    int updateFileInfoFieldSelective(FileInfoFieldPO fileInfoFieldPO);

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

    /**
     * One row per field not named in fileSysFieldNames: the id of the master entity of the directory linked to its
     * file table (null when there is none).
     */
    List<Long> getTotalFileTableFieldCount(@Param("fileSysFieldNames") List<String> fileSysFieldNames);
}
