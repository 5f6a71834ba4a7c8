package com.prirera.data.resource.service.file;

import com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.CheckFileInfoDTO;
import com.prirera.data.resource.entity.dto.file.QueryFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoTableDTO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

/**
 * Operations on file information tables. There are two delFileInfoTable overloads, one taking a
 * DTO and one taking tableId and entityId, and both take the userId. addFileInfoField alone
 * returns a bare boolean and takes tenement_db_code as a Long.
 */
public interface IFileInfoTable {

    /**
     * @param queryFileInfoTableDTO:
     * @return ResultEntity<Map>
     * @description 查询出所有的文件库表格列表
     */
    ResultEntity<Map> selectFileInfoTableList(QueryFileInfoTableDTO queryFileInfoTableDTO);


    /**
     * @Description //获取新的表排序号
     * @Param [dirId]
     */
    ResultEntity<Integer> getNewTableOrder(Integer dirId);

    /**
     * @Description //检查文件信息名称是否存在
     * @Param [dto]
     */
    ResultEntity<Boolean> checkFileTableNameIsExist(CheckFileInfoDTO checkFileInfoDTO, String loginName);

    /**
     * @Description //新增文件信息表
     * @Param [insertFileInfoTableDTO]
     */
    ResultEntity<Boolean> insertFileInfoTable(AddFileInfoTableDTO insertFileInfoTableDTO, String loginName);

    /**
     * @Description //修改文件信息表
     * @Param [updateFileInfoTableDTO]
     */
    ResultEntity<Boolean> updateFileInfoTable(UpdateFileInfoTableDTO updateFileInfoTableDTO, String loginName);

    /**
     * 添加文件表的同时必须要为他添加一个源文件字段和缩略图中缩放比率pdf文件绑定的字段
     * @param fileTableId
     * @param fileFieldId
     * @param tenement_db_code
     * @return
     */
    boolean addFileInfoField(Long fileTableId, Long fileFieldId, Long tenement_db_code);


    /**
     * 删除文件信息表,数据表
     *
     * @param deleteFileTableDTO:文件信息表id
     * @return ResultEntity<Object>
     */
    ResultEntity<Object> delFileInfoTable(DeleteFileTableDTO deleteFileTableDTO, String userId);

    /**
     * 删除文件信息表
     *
     * @param entityId:实体id
     * @param tableId:文件表id
     * @return ResultEntity<Object>
     */
    ResultEntity<Object> delFileInfoTable(Long tableId, Long entityId, String userId);

    /**
     * 根据实体id删除文件信息表
     *
     * @param entityId:实体id
     * @param type:0:文件管理1：数据汇聚
     * @return
     */
    ResultEntity<Object> delFileInfoTableByEntityId(Long entityId, Long type, String userId);

    /**
     * 获取文件表-数据汇聚专用
     *
     * @param entityId
     * @return {@link ResultEntity< FileInfoTableVO >}
     **/
    ResultEntity<FileInfoTableVO> getFileTableByDirId(Long entityId);

    /**
     * 根据目录id保存文件表id
     *
     * @param entityId
     * @param tableId
     * @return ResultEntity<Boolean>
     **/
    ResultEntity<Boolean> saveFileTableId(Long entityId, Long tableId, String dataSourceCode);

    /**
     * 获取文件表-文件管理专用
     *
     * @param tableId
     * @return {@link ResultEntity<FileInfoTableVO>}
     **/
    ResultEntity<FileInfoTableVO> getFileTableById(Long tableId);

    /**
     * Returns String keys mapped to Integer values for the given dataCode, wrapped in a
     * ResultEntity.
     */
    ResultEntity<Map<String, Integer>> handleOldDateForHistoryTable(String dataCode, String loginName);

    /**
     * Boolean check for one dataSourceId, wrapped in a ResultEntity.
     */
    ResultEntity<Boolean> checkDataSourceIdApplyFileInfoTable(Long dataSourceId);
}
