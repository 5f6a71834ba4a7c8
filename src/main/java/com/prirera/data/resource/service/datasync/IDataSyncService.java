package com.prirera.data.resource.service.datasync;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.entity.dto.datasync.CheckTableInfoDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSyncTreeDataDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.datasync.MoveDataSyncDirDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncDirBaseVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncDirVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskAndDirVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.flink.entity.cdc.StructChangeMsg;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 数据同步服务接口
 */
@Service
public interface IDataSyncService {

    /**
     * 获取数据同步目录树数据
     *
     * @param treeDataDTO 请求参数
     * @param userName 当前用户用户名
     * @return 请求响应
     */
    ResultEntity<List<DataSyncDirVO>> getDataSyncDirectoryTreeData(GetDataSyncTreeDataDTO treeDataDTO, String userName);

    /**
     * 保存数据同步目录或数据同步文件
     *
     * @param syncDirectoryDTO 前端传来的参数数据
     * @param userName 用户用户名
     * @param userRealName 用户真实姓名
     * @return 请求响应
     */
    ResultEntity<DataSyncDirBaseVO> saveDataSyncDirectory(SaveDataSyncDirectoryDTO syncDirectoryDTO,
                                                  String userName, String userRealName);

    /**
     * 保存数据同步目录或数据同步文件，返回任务与目录信息
     *
     * @param syncDirectoryDTO 前端传来的参数数据
     * @param userName 用户用户名
     * @param userRealName 用户真实姓名
     * @return 请求响应
     */
    ResultEntity<DataSyncTaskAndDirVO> saveDataSyncTaskAndDir(SaveDataSyncDirectoryDTO syncDirectoryDTO,
                                                              String userName, String userRealName);

    /**
     * 删除数据同步目录
     * @param dirId 目录id
     * @param userName 用户名
     * @param userRealName 用户真实姓名
     * @return 请求响应
     */
    ResultEntity<Boolean> deleteDataSyncDirectory(Long dirId, String userName, String userRealName);

    /**
     * 获取选择数据源的树形结构
     *
     * @param dataSourceDTO 请求参数
     * @param userName 用户用户名
     * @return 请求响应
     */
    ResultEntity<List<DataSourceTableTreeVO>> getDataSourceTableTree(GetDataSourceTableTreeDTO dataSourceDTO, String userName);

    /**
     * 查询数据同步任务数据，用于目录与任务混合显示
     *
     * @param dcQueryModelDTO 请求参数
     * @param userName 当前用户用户名
     * @return 请求响应
     */
    ResultEntity<List<DataSyncTaskAndDirVO>> getDataSyncTaskAndDirList(DCQueryModelDTO dcQueryModelDTO, String userName);

    /**
     * 目录拖动
     *
     * @param dragDirectoryDTO 前端传来的参数
     * @return 请求响应
     */
    ResultEntity<Boolean> dragDirectory(DragDirectoryDTO dragDirectoryDTO);

    /**
     * 批量删除任务
     *
     * @param deleteModelDTO 前端传来的参数
     * @param userId  当前用户id
     * @param userName 当前用户用户名
     * @return 请求响应
     */
    ResultEntity<Map<String, Object>> deleteDataSyncDirQuery(ListDeleteModelDTO deleteModelDTO, String userId, String userName);

    /**
     * 移动任务目录
     *
     * @param moveDTO 前端传来的参数
     * @param userRealName 当前用户真实姓名
     * @return 请求响应
     */
    ResultEntity<Boolean> moveDataSyncDir(MoveDataSyncDirDTO moveDTO, String userRealName);

    /**
     * 获取表字段信息
     *
     * @param postDTO 前端传来的参数，包含源表信息和目标表信息
     * @param userName 当前用户用户名
     * @return 请求响应
     */
    ResultEntity<DataSyncTaskFieldsVO> getDataTableFieldList(GetDataTableFilesDTO postDTO, String userName);

    /**
     * 获取已存在的数据源表树
     *
     * @param dataSourceDTO 请求参数
     * @param userName 用户名
     * @return 请求响应
     */
    ResultEntity<List<DataSourceTableTreeVO>> getExistDataSourceTableTree(GetDataSourceTableTreeDTO dataSourceDTO, String userName);

    /**
     * 字段映射校验
     *
     * @param sourceDBName 源数据库名称
     * @param checkTableInfoDTO 前端传来的参数
     * @return 请求响应
     */
    ResultEntity<Boolean> checkFieldMapping(String sourceDBName, CheckTableInfoDTO checkTableInfoDTO);

    /**
     * 修改任务时，重新选定源和目标后，重新获取表字段
     *
     * @param postDTO 前端传来的参数，包含源表信息和目标表信息
     * @param dataCenterUserName 当前用户用户名
     * @return 请求响应
     */
    ResultEntity<DataSyncTaskFieldsVO> reacquireTaskFields(GetDataTableFilesDTO postDTO, String dataCenterUserName);

    /**
     * 新建数据同步任务
     *
     * @param userName 当前用户用户名
     * @param userRealName 当前用户真实姓名
     * @param createDTO 请求参数
     * @return 请求响应
     */
    ResultEntity<Boolean> saveDataSyncTask(String userName, String userRealName, SaveDataSyncTaskDTO createDTO);

    /**
     * 新建数据同步任务
     *
     * @param userName 当前用户用户名
     * @param userRealName 当前用户真实姓名
     * @param createDTO 请求参数
     * @param isAutoCreate 是否自动创建 true:是
     * @return 请求响应
     */
    ResultEntity<Boolean> saveDataSyncTask(String userName, String userRealName, SaveDataSyncTaskDTO createDTO, boolean isAutoCreate);

    /**
     * 获取已存在的数据同步目录树
     *
     * @param originalId 复制任务原文件id
     * @param originalName 复制任务原文件名称
     * @param treeDataDTO 请求参数
     * @return 请求响应
     */
    ResultEntity<List<DirectoryTreeVO>> getExistingCopyTableDirectory(String originalId, String originalName, GetDirectoryTreeDataDTO treeDataDTO);

    /**
     * 获取数据同步任务详细信息，用于修改/复制任务时，首次加载页面
     *
     * @param taskId 任务id
     * @param type 单独复制：copy，批量复制：batch-copy
     * @param dataCenterUserName 当前用户用户名
     * @return 请求响应
     */
    ResultEntity<DataSyncTaskVO> getDataSyncTaskDetails(Long taskId, String type, String dataCenterUserName);

    /**
     * 复制任务时，获取所选表的字段信息
     *
     * @param oldId 复制任务原文件id
     * @param oldName 复制任务原文件名称
     * @param selectDTO 请求参数
     * @return 请求响应
     */
    ResultEntity<DataSyncTaskFieldsVO> getSelectedTableFields(String oldId, String oldName, GetDataTableFilesDTO selectDTO);

    /**
     * 监听到表结构改变时，同步更新表结构
     * @param structChangeMsg 表结构变更消息
     * @param userName 用户名
     */
    void changeStruct(StructChangeMsg structChangeMsg, String userName);
}
