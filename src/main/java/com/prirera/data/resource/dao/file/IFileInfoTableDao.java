package com.prirera.data.resource.dao.file;

import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.DataRangeUsagePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDataItemUsagePO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * File tables (dc_file_info_table). SQL in mapper/file/IFileInfoTableDao.xml. A deleted table keeps its row with
 * is_delete = 1: selectFileInfoTable returns it, the other reads skip it.
 */
public interface IFileInfoTableDao {

    FileInfoTablePO selectFileInfoTable(Long fileTableId);

    FileInfoTablePO getFileTableById(Long fileTableId);

    FileInfoTablePO getFileTableByDirId(Long directoryId);

    /**
     * param: organizationId (null: any), needJoin (the directory name as "name", for sorting), query (where/order/paging
     * fragment of IQuery, with its leading " and " when it has conditions).
     */
    List<FileInfoTablePO> selectFileInfoTableList(Map<String, Object> param);

    int selectFileInfoTableListCount(Map<String, Object> param);

    int selectFileInfoTableListCountByDataSourceId(Long dataSourceId);

    Integer getFileTableOrderMax(Integer dataCategory);

    List<FileInfoTablePO> getFileTableByCode(@Param("fileTableCode") String fileTableCode, @Param("fileTableId") Long fileTableId);

    List<FileInfoTablePO> getTableByNameAndDataSourceId(@Param("dataSourceId") Long dataSourceId,
                                                        @Param("fileTableName") String fileTableName,
                                                        @Param("fileTableId") Long fileTableId);

    int insertFileInfoTable(FileInfoTablePO fileInfoTablePO);

    int updateFileInfoTableSelective(FileInfoTablePO fileInfoTablePO);

    int deleteFileInfoTable(Long fileTableId);

    List<FileInfoTablePO> getAllFileInfoTable();

    /**
     * One row per file table: the id of the master entity of the directory linked to it (null when there is none).
     */
    List<Long> getTotalFileTableCount();

    /**
     * param: dataItemId, whereSql (fragment of IQuery). The fields of file tables bound to the data item.
     */
    List<MetadataDataItemUsagePO> getDataItemUsageList(Map<String, Object> param);

    List<DataRangeUsagePO> getDataRangeUsageList(Long codeTableId);

    int updateAllFileRootPath(String fileRootPath);
}
