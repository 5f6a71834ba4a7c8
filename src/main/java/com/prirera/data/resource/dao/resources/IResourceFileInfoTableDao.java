package com.prirera.data.resource.dao.resources;

import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Resource file tables (dc_res_file_info_table). SQL in mapper/resources/IResourceFileInfoTableDao.xml. A deleted
 * table keeps its row with is_delete = 1: selectFileInfoTable returns it, the other reads skip it.
 */
public interface IResourceFileInfoTableDao {

    ResFileInfoTablePO selectFileInfoTable(Long fileTableId);

    ResFileInfoTablePO getFileTableById(Long fileTableId);

    /**
     * The file table linked to the resource directory (dc_res_directory.file_table_id).
     */
    ResFileInfoTablePO getFileTableByDirId(Long directoryId);

    ResFileInfoTablePO selectFileInfoTableByDirectotyId(Long directoryId);

    /**
     * param: organizationId, userId (null: any), needJoin (the directory name as "name", for sorting), query
     * (where/order/paging fragment of IQuery, with its leading " and " when it has conditions).
     */
    List<ResFileInfoTablePO> selectFileInfoTableList(Map<String, Object> param);

    int selectFileInfoTableListCount(Map<String, Object> param);

    int selectFileInfoTableListCountByDataSourceId(Long dataSourceId);

    Integer getFileTableOrderMax(Integer dataCategory);

    List<ResFileInfoTablePO> getFileTableByCode(@Param("fileTableCode") String fileTableCode, @Param("fileTableId") Long fileTableId);

    List<ResFileInfoTablePO> getTableByNameAndDataSourceId(@Param("dataSourceId") Long dataSourceId,
                                                           @Param("fileTableName") String fileTableName,
                                                           @Param("fileTableId") Long fileTableId);

    int insertFileInfoTable(ResFileInfoTablePO resFileInfoTablePO);

    int updateFileInfoTableSelective(ResFileInfoTablePO resFileInfoTablePO);

    int deleteFileInfoTable(Long fileTableId);
}
