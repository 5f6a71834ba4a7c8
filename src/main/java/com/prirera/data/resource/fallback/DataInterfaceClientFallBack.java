package com.prirera.data.resource.fallback;

import com.prirera.core.entity.vo.user.InterfaceUserVO;
import com.prirera.data.center.entity.dto.dcinterface.SyncInterfaceConfigDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.vo.dcinterface.DataCollectionDirectoryVO;
import com.prirera.data.center.entity.vo.dcinterface.GetInterfaceInfoVO;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Spring bean implementing DataInterfaceClient. Every method returns null, so callers must check
 * for null before reading the status or data.
 */
@Component
public class DataInterfaceClientFallBack implements DataInterfaceClient {

    /**
     * 查询接口使用者列表
     *
     * @param platCode
     * @param tokenId
     * @param queryModelDTO
     * @return com.prirera.framework.entity.entity.ResultEntity<java.util.Map>
     */
    @Override
    public ResultEntity<Map> getInterfaceUserList(String platCode, String tokenId, DCQueryModelDTO queryModelDTO) {
        // Raw Map result is null, not an empty map, so reading the user list keys throws.
        return null;
    }

    /**
     * 根据实体id获取接口关联的目录实体信息
     *
     * @param entityId
     * @param platCode
     * @param tokenId
     */
    @Override
    public ResultEntity<List<InterfaceEntityRelationVO>> getInterfaceEntityRelation(Long entityId, String platCode, String tokenId) {
        return null;
    }

    /**
     * 根据accessTokenId获取接口使用者信息
     *
     * @param accessTokenId
     */
    @Override
    public ResultEntity<InterfaceUserVO> getInterfaceUserByAccessTokenId(String accessTokenId) {
        // This method takes no tokenId. Null means no interface user was resolved for the access
        // token.
        return null;
    }

    /**
     * 根据接口id查询采集目录
     *
     * @param interfaceId 接口id
     * @param platCode
     * @param tokenId
     */
    @Override
    public ResultEntity<DataCollectionDirectoryVO> getDataCollectionDirectory(Long interfaceId, String platCode, String tokenId) {
        // Null, so no collection directory is available for the interface id.
        return null;
    }

    /**
     * 移除接口配置根据实体ID
     *
     * @param entityId
     * @param platCode
     * @param tokenId
     */
    @Override
    public ResultEntity<Boolean> removeInterfaceRelationAndConfigByEntityId(Long entityId, String platCode, String tokenId) {
        // Null rather than false, so unboxing to boolean throws NullPointerException.
        return null;
    }

    /**
     * 开发中心使用，移除指定实体下面接口配置中的指定字段
     *
     * @param entityId
     * @param platCode
     * @param tokenId
     * @param infoItemIds
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.Boolean>
     */
    @Override
    public ResultEntity<Boolean> removeFieldsInInterfaceConfig(Long entityId, String platCode, String tokenId, List<Long> infoItemIds) {
        // Null rather than false. Callers cannot tell from it whether the listed info item fields
        // were removed.
        return null;
    }

    /**
     * 移除文件表在接口配置中的字段
     *
     * @param entityId
     * @param fileTableId
     * @param platCode
     * @param tokenId
     * @param infoItemIds
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.Boolean>
     */
    @Override
    public ResultEntity<Boolean> removeFileFieldsInInterfaceConfig(Long entityId, Long fileTableId, String platCode, String tokenId, List<Long> infoItemIds) {
        // Null rather than false, so the file table fields' removal cannot be confirmed.
        return null;
    }

    /**
     * 根据接口ids,查询接口信息
     *
     * @param interfaceIdList
     * @param platCode
     * @param tokenId
     */
    @Override
    public ResultEntity<List<GetInterfaceInfoVO>> getInterfaceInfoByIds(List<Long> interfaceIdList, String platCode, String tokenId) {
        // Null, not an empty list, even when interfaceIdList is empty.
        return null;
    }

    /**
     * 根据关联关系删除接口关系以及配置
     *
     * @param pkEntityId
     * @param fkEntityId
     * @param platCode
     * @param tokenId
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.Boolean>
     */
    @Override
    public ResultEntity<Boolean> removeEntityInInterfaceConfigByRelation(Long pkEntityId, Long fkEntityId, String platCode, String tokenId) {
        // Null rather than false; callers must null-check before unboxing.
        return null;
    }

    /**
     * 根据指定实体的指定信息项返回使用的接口
     *
     * @param entityId
     * @param platCode
     * @param tokenId
     * @param infoItemIds
     * @return com.prirera.framework.entity.entity.ResultEntity<java.util.Map<java.lang.Long, java.util.List<com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO>>>
     */
    @Override
    public ResultEntity<Map<Long, List<DirectoryUsedInterfaceVO>>> getUsedInterfaceByInfoItemIds(Long entityId, String platCode, String tokenId, List<Long> infoItemIds) {
        // Null rather than an empty map, so lookups by info item id throw without a check.
        return null;
    }

    /**
     * 从指定实体同步实体配置信息
     *
     * @param syncInterfaceConfigDTO
     * @param platCode
     * @param tokenId
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.Boolean>
     */
    @Override
    public ResultEntity<Boolean> updateConfigFromEntity(SyncInterfaceConfigDTO syncInterfaceConfigDTO, String platCode, String tokenId) {
        // Null gives no confirmation that the config was synced from the entity.
        return null;
    }

    /**
     * 获取指定实体下指定文件表使用的接口信息
     *
     * @param entityId
     * @param fileTableId
     * @param returnUsedField
     * @param platCode
     * @param tokenId
     * @return com.prirera.framework.entity.entity.ResultEntity<java.util.List<com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO>>
     */
    @Override
    public ResultEntity<List<FileTableUsedInterfaceVO>> fileTableUsedInterface(Long entityId, Long fileTableId, Integer returnUsedField, String platCode, String tokenId) {
        // Null regardless of returnUsedField, never an empty list.
        return null;
    }

    /**
     * 删除接口配置
     *
     * @param entityId
     * @param fileTableId
     * @param platCode
     * @param tokenId
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.Boolean>
     */
    @Override
    public ResultEntity<Boolean> removeInterfaceConfigByFileTableId(Long entityId, Long fileTableId, String platCode, String tokenId) {
        // Null rather than false, so unboxing to boolean throws.
        return null;
    }

    /**
     * 目录修改信息项的范围时同步至接口配置
     *
     * @param infoItems
     * @param entityId
     * @param platCode
     * @param tokenId
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.Boolean>
     */
    @Override
    public ResultEntity<Boolean> syncInfoItemUpdateInterfaceConfig(List<InfoItemPropertyDTO> infoItems, Long entityId, String platCode, String tokenId) {
        // Null, so callers cannot confirm the info item range change reached the interface config.
        return null;
    }

    /**
     * 根据接口使用者id获取接口使用者信息
     * @param platCode
     * @param tokenId
     * @param interfaceUserId
     */
    @Override
    public ResultEntity<InterfaceUserVO> getInterfaceUserById(String platCode, String tokenId, Long interfaceUserId) {
        return null;
    }

    /**
     * 根据接口ID查询接口信息
     * @param interfaceId
     * @param platCode
     * @param tokenId
     */
    @Override
    public ResultEntity<GetInterfaceInfoVO> getInterfaceInfoById(Long interfaceId, String platCode, String tokenId) {
        return null;
    }

    /***
     * 根据平台code与令牌token获取接口数量总数
     * @param platCode
     * @param tokenId
     */
    @Override
    public ResultEntity<Integer> getInterfaceCount(String platCode, String tokenId) {
        // Null count rather than zero; unboxing into int throws NullPointerException.
        return null;
    }

    /**
     *
     * @return 指定实体的接口总数
     */
    @Override
    public ResultEntity<Integer> getInterfaceCountByEntityIds(List<Long> entityIds,String platCode, String tokenId) {
        // Null rather than zero, even for an empty entityIds list.
        return null;
    }

    @Override
    public String testConfig() {
        // Returns a plain String, not a ResultEntity, so null is the whole answer and string calls
        // on it throw.
        return null;
    }
}
