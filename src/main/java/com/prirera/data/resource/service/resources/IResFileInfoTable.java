package com.prirera.data.resource.service.resources;

import com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.CheckFileInfoDTO;
import com.prirera.data.resource.entity.dto.file.QueryFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoTableDTO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

/**
 * 资源 文件信息表 公共接口类
 */
public interface IResFileInfoTable {

    /**
     * 查询资源 文件信息表全部数据
     *
     * @param queryFileInfoTableDTO 查询条件对象封装类
     * @return 文件信息表分页数据
     */
    ResultEntity<Map> selectFileInfoTableList(QueryFileInfoTableDTO queryFileInfoTableDTO);

    /**
     * 获取最新表排序号 by dir_id
     *
     * @param dirId 文件信息表所在目录id
     * @return 最新表排序号 by dir_id
     */
    ResultEntity<Integer> getNewTableOrder(Integer dirId);

    /**
     * 检查文件名称是否已经存在 by 三个条件 文件ID，文件目录，文件名称
     *
     * @param checkFileInfoDTO 检查文件信息封装类
     * @param token
     * @return true（未存在） , false（已存在）
     */
    ResultEntity<Boolean> checkFileTableNameIsExist(CheckFileInfoDTO checkFileInfoDTO, String token);

    /**
     * 插入文件信息表 by 文件信息表数据
     *
     * @param addFileInfoTableDTO 文件信息表数据
     * @param token
     * @return fileId 文件信息表id
     */
    ResultEntity<Long> insertFileInfoTable(AddFileInfoTableDTO addFileInfoTableDTO, String token);

    /**
     * 插入文件信息字段表数据
     *
     * @param fileTableId 文件信息表id
     * @return true 添加成功 ，false 添加失败
     */
    boolean addFileInfoField(Long fileTableId, Long dirId, Long dataSourceId);

    /**
     * @param updateFileInfoTableDTO 更新文件信息表 by 文件信息表数据对象（id）
     * @return true 更新成功 ，false 更新失败
     */
    ResultEntity<Boolean> updateFileInfoTable(UpdateFileInfoTableDTO updateFileInfoTableDTO, String token);

    /**
     * 删除文件数据表信息
     *
     * @param deleteFileTableDTO
     * @return
     */
    ResultEntity<Object> delFileInfoTable(DeleteFileTableDTO deleteFileTableDTO, String token);

    /**
     * Delete overload that takes the file table id and directory id directly instead of a
     * DeleteFileTableDTO.
     */
    ResultEntity<Object> delFileInfoTable(Long fileTableId, Long dirId, String token);

    /**
     * Delete variant keyed by entity id in place of the file table id. The directory id and token
     * are passed as in the other overloads.
     */
    ResultEntity<Object> delFileInfoTableByEntityId(Long entityId,Long dirId,String token);

    /**
     * 通过目录id获取文件表id
     *
     * @param dirId 文件目录id
     * @return
     */
    ResultEntity<FileInfoTableVO> getFileTableByDirId(Long dirId);

    /**
     * 保存文件目录与数据表id关系
     *
     * @param fileTableId 文件数据表id
     * @param dirId       文件夹id
     * @param token
     * @return true | false
     */
    ResultEntity<Boolean> saveFileTableId(Long fileTableId, Long dirId, String token);

    /**
     * 根据表id查找文件信息表内容
     *
     * @param fileTableId 文件数据表id
     * @return 文件信息表
     */
    ResultEntity<FileInfoTableVO> getFileTableById(Long fileTableId);


    /**
     * 处理历史表的旧数据
     *
     * @param platCode 平台标识
     * @param token    token
     * @return
     */
    ResultEntity<Map<String, Integer>> handleOldDateForHistoryTable(String platCode, String token);



    /**
     * 授信资源，标注资源是是否申请过
     *
     * @param dataSourceId
     * @return
     */
    ResultEntity<Boolean> checkDataSourceIdApplyFileInfoTable(Long dataSourceId);


    /**
     * 为资源创建数据库表
     *
     * @param dataSourceId 授信大目录id
     * @return
     */
    ResultEntity<Boolean> createResTableToDb(Long dataSourceId, String token);

}
