package com.prirera.data.resource.service.metadata;

import com.prirera.core.entity.vo.authorize.DataAuthorizeTreeVO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetFileTableAndChildVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityAndDirVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * (ResAndDataResource)表服务接口
 *
 */
public interface IResAndDataResource {

    /**
     * 根据目录ID获取子节点信息
     * @param directoryId 目录ID
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 子节点列表
     */
    ResultEntity<List<GetFileTableAndChildVO>> getChildByDirectoryIdForResources(Long directoryId, String tokenId, String platCode);

    /**
     * 根据目录ID获取子节点信息
     * @param directoryId 目录ID
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 子节点列表
     */
    ResultEntity<List<GetFileTableAndChildVO>> getChildByDirectoryIdForMetadata(Long directoryId, String tokenId, String platCode);

    /**
     * 根据目录ID删除目录
     * @param deleteDirectoryDTO 参数
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 删除结果
     */
    ResultEntity<Boolean> deleteDirectoryByDirectoryIdForResources(DeleteDirectoryDTO deleteDirectoryDTO, String tokenId, String platCode);

    /**
     * 根据目录ID删除目录
     * @param deleteDirectoryDTO 参数
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 删除结果
     */
    ResultEntity<Boolean> deleteDirectoryByDirectoryIdForMetadata(DeleteDirectoryDTO deleteDirectoryDTO, String tokenId, String platCode);

    /**
     * 保存目录
     * @param metadataDirectoryDTO 参数
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 目录数据
     */
    ResultEntity<DirectoryTreeVO> saveMetadataDirectoryForResources(MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode);

    /**
     * 保存目录
     * @param metadataDirectoryDTO 参数
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 目录数据
     */
    ResultEntity<DirectoryTreeVO> saveMetadataDirectoryForMetadata(MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode);

    /**
     * 保存实体
     * @param saveMetadataEntityDTO 参数
     * @param tokenId tokenID
     * @return 保存结果
     */
    ResultEntity<Boolean> saveMetadataEntityForResources(SaveMetadataEntityDTO saveMetadataEntityDTO, String tokenId);

    /**
     * 保存实体
     * @param saveMetadataEntityDTO 参数
     * @param tokenId tokenID
     * @return 保存结果
     */
    ResultEntity<Boolean> saveMetadataEntityForMetadata(SaveMetadataEntityDTO saveMetadataEntityDTO, String tokenId);

    /**
     * 获取目录树列表
     * @param tokenId tokenID
     * @param getDirectoryTreeDataDTO 参数
     * @return 目录列表
     */
    ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeDataForResources(String tokenId, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * 获取用户有管理权的目录树
     * @param params 参数
     * @return 树形结构
     */
    ResultEntity<List<DataAuthorizeTreeVO>> getManageResDirectoryTree(Map<String, Object> params);

    /**
     * 获取目录树列表
     * @param tokenId tokenID
     * @param getDirectoryTreeDataDTO 参数
     * @return 目录列表
     */
    ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeDataForMetadata(String tokenId, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * 根据目录ID获取实体数据
     * @param directoryId 目录ID
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 实体数据
     */
    ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryIdForResources(Long directoryId, String tokenId, String platCode);

    /**
     * 根据目录ID获取实体数据
     * @param directoryId 目录ID
     * @param tokenId tokenID
     * @param platCode 平台码
     * @param type 类型
     * @return 实体数据
     */
    ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryIdForMetadata(Long directoryId, String tokenId, String platCode, Integer type);

    /**
     * 根据目录ID获取实体数据
     * @param directoryId 目录ID
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 实体数据
     */
    ResultEntity<GetMetadataEntityInfoVO> getEntityInfoByDirectoryIdForResources(Long directoryId, String tokenId, String platCode);

    /**
     * 根据目录ID获取实体数据
     * @param directoryId 目录ID
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 实体数据
     */
    ResultEntity<GetMetadataEntityInfoVO> getEntityInfoByDirectoryIdForMetadata(Long directoryId, String tokenId, String platCode);

    /**
     * 检查是否可以删除目录
     * @param code code
     * @param tokenId tokenID
     * @param directoryId 目录ID
     * @return 检查结果
     */
    ResultEntity<Boolean> checkDeleteDirectoryByDirectoryIdForResources(String code, String tokenId, Long directoryId);

    /**
     * 检查是否可以删除目录
     * @param code code
     * @param tokenId tokenID
     * @param directoryId 目录ID
     * @return 检查结果
     */
    ResultEntity<Boolean> checkDeleteDirectoryByDirectoryIdForMetadata(String code, String tokenId, Long directoryId);

    /**
     * 拖拽目录
     * @param dragDirectoryDTO 参数
     * @return 拖拽结果
     */
    ResultEntity<Boolean> dragDirectoryForResources(DragDirectoryDTO dragDirectoryDTO);

    /**
     * 拖拽目录
     * @param dragDirectoryDTO 参数
     * @return 拖拽结果
     */
    ResultEntity<Boolean> dragDirectoryForMetadata(DragDirectoryDTO dragDirectoryDTO);

    /**
     * 导入实体到目录
     * @param importMetadataEntityDTO 参数
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 新的目录树数据
     */
    ResultEntity<List<DirectoryTreeVO>> importMetadataEntityForResources(ImportMetadataEntityDTO importMetadataEntityDTO, String tokenId, String platCode);

    /**
     * 导入实体到目录
     * @param importMetadataEntityDTO 参数
     * @param tokenId tokenID
     * @param platCode 平台码
     * @return 新的目录树数据
     */
    ResultEntity<List<DirectoryTreeVO>> importMetadataEntityForMetadata(ImportMetadataEntityDTO importMetadataEntityDTO, String tokenId, String platCode);

    /**
     * 根据目录ID获取目录排序值
     * @param getDirectoryTreeDataDTO 参数
     * @return 排序值
     */
    ResultEntity<Integer> getMaxDirectoryOrderByDirectoryIdForResources(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * 根据目录ID获取目录排序值
     * @param getDirectoryTreeDataDTO 参数
     * @return 排序值
     */
    ResultEntity<Integer> getMaxDirectoryOrderByDirectoryIdForMetadata(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * 获取目录使用情况信息
     *
     * @param deleteDirectoryDTO 参数
     * @param tokenId       tokenId
     * @param platCode      平台Code
     * @return 目录使用情况
     */
    ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForMetadata(DeleteDirectoryDTO deleteDirectoryDTO, String tokenId, String platCode);

    /**
     * 获取目录使用情况信息
     *
     * @param deleteDirectoryDTO 参数
     * @param tokenId       tokenId
     * @param platCode      平台Code
     * @return 目录使用情况
     */
    ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForRes(DeleteDirectoryDTO deleteDirectoryDTO, String tokenId, String platCode);

    /**
     * Update-time counterpart of getDirectoryUsedInfoForMetadata, for the metadata side. It takes
     * the same DeleteDirectoryDTO, tokenId and platCode and returns the same
     * MetadataDirectoryUsageVO, so callers can handle both results the same way. Keep it paired
     * with getDirectoryUsedInfoForUpdateForRes: every operation here comes as a metadata and a
     * resource method with matching parameters.
     */
    ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForUpdateForMetadata(DeleteDirectoryDTO deleteDirectoryDTO, String tokenId, String platCode);

    /**
     * Update-time counterpart of getDirectoryUsedInfoForRes, for the resource side. It takes the
     * same parameters in the same order (DTO, tokenId, platCode) as its metadata twin, so a change
     * to one signature should be made to both.
     */
    ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForUpdateForRes(DeleteDirectoryDTO deleteDirectoryDTO, String tokenId, String platCode);

    /**
     * 获取元数据中的实体信息
     *  @param directoryId 实体ID
     * @param tokenId tokenId
     * @param platCode 平台码
     * @return 实体信息vo
     */
    ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyIdForMetadata(Long directoryId, String tokenId, String platCode);

    /**
     * 获取资源中的实体信息
     *  @param directoryId 实体ID
     * @param tokenId tokenId
     * @param platCode 平台码
     * @return 实体信息vo
     */
    ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyIdForRes(Long directoryId, String tokenId, String platCode);

    /**
     * 根据实体编码获取实体信息
     * @param entityCode 实体编码
     * @param platCode 平台码
     * @param tokenId token
     * @return 实体信息
     */
    ResultEntity<GetMetadataEntityAndDirVO> getMetadataEntityByEntityCodeForMetadata(String entityCode, String tokenId, String platCode);

    /**
     * 根据实体编码获取实体信息
     * @param entityCode 实体编码
     * @param platCode 平台码
     * @param tokenId token
     * @return 实体信息
     */
    ResultEntity<GetMetadataEntityAndDirVO> getMetadataEntityByEntityCodeForRes(String entityCode, String tokenId, String platCode);
}
