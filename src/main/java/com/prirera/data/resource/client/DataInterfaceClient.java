/*
 * Declares a Spring Cloud OpenFeign client for the service registered as mispt-dc-interface, which
 * this module uses to read and update interface configuration tied to its entities, fields and
 * file tables. OpenFeign builds a proxy at startup. Each call fills the path placeholders from the
 * @PathVariable arguments, sends any @RequestBody argument as JSON, goes out through the shared
 * FeignConfig setup, and decodes the reply into the declared ResultEntity type. Most methods end
 * their path with the platform code and then the access token, so callers need both. When fallback
 * handling is enabled, a failed call returns the result of the matching
 * DataInterfaceClientFallBack method.
 */
package com.prirera.data.resource.client;

import com.prirera.core.entity.vo.user.InterfaceUserVO;
import com.prirera.data.center.entity.dto.dcinterface.SyncInterfaceConfigDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.vo.dcinterface.DataCollectionDirectoryVO;
import com.prirera.data.center.entity.vo.dcinterface.GetInterfaceInfoVO;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.resource.fallback.DataInterfaceClientFallBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 数据接口调用
 */
@FeignClient(value = "mispt-dc-interface"
             ,fallback = DataInterfaceClientFallBack.class
             ,configuration = FeignConfig.class)
public interface DataInterfaceClient {

    /**
     * y直接调用接口获取接口用户列表
     * @param platCode
     * @param accessToken
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceUserList/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Map> getInterfaceUserList(@PathVariable(value = "platCode") String platCode, @PathVariable(value = "tokenId") String accessToken, @RequestBody DCQueryModelDTO dcQueryModelDTO);

    /**
     * 获取实体与接口关系
     * @param platCode
     * @param accessToken
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceEntityRelation/{entityId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<List<InterfaceEntityRelationVO>> getInterfaceEntityRelation(@PathVariable(value = "entityId") Long entityId,
                                                                                    @PathVariable(value = "platCode") String platCode,
                                                                                    @PathVariable(value = "tokenId") String accessToken);

    /**
     * 根据访问令牌获取接口用户
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceUserByAccessToken/{accessTokenId}",method = RequestMethod.GET)
    public ResultEntity<InterfaceUserVO> getInterfaceUserByAccessTokenId(@PathVariable(value = "accessTokenId") String accessTokenId);

    /**
     * 获取接口的数据采集目录
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getDataCollectionDirectory/{interfaceId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<DataCollectionDirectoryVO> getDataCollectionDirectory(@PathVariable(value = "interfaceId") Long interfaceId,
                                                                              @PathVariable(value = "platCode") String platCode,
                                                                              @PathVariable(value = "tokenId") String accessToken);

    /**
     * 根据实体移除接口配置
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/removeInterfaceRelationAndConfigByEntityId/{entityId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<Boolean> removeInterfaceRelationAndConfigByEntityId(@PathVariable(value = "entityId") Long entityId,
                                                                            @PathVariable(value = "platCode") String platCode,
                                                                            @PathVariable(value = "tokenId") String accessToken);

    /**
     * 根据 字段 移除接口配置
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/removeFieldsInInterfaceConfig/{entityId}/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> removeFieldsInInterfaceConfig(@PathVariable(value = "entityId") Long entityId,
                                                               @PathVariable(value = "platCode") String platCode,
                                                               @PathVariable(value = "tokenId") String accessToken,@RequestBody List<Long> fieldIds);

    /**
     * 根据 文件表字段 移除接口配置
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/removeFileFieldsInInterfaceConfig/{entityId}/{fileTableId}/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> removeFileFieldsInInterfaceConfig(@PathVariable(value = "entityId") Long entityId,
                                                                   @PathVariable(value = "fileTableId") Long fileTableId,
                                                                   @PathVariable(value = "platCode") String platCode,
                                                                   @PathVariable(value = "tokenId") String accessToken,
                                                                   @RequestBody List<Long> fieldIds);


    /**
     * Sends the list of interface ids as the JSON body of a POST and expects a list of
     * GetInterfaceInfoVO inside the ResultEntity. The body parameter comes first and the path
     * values after it. OpenFeign binds parameters by annotation and placeholder name, not by
     * position, so reordering them leaves the request unchanged as long as each name still matches
     * its placeholder. As in the other methods, the Java parameter accessToken fills the {tokenId}
     * segment. getInterfaceInfoById below is the single-id GET form with the same reply element
     * type.
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceInfoByIds/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<List<GetInterfaceInfoVO>> getInterfaceInfoByIds(@RequestBody List<Long> interfaceIds,
                                                        @PathVariable(value = "platCode") String platCode,
                                                        @PathVariable(value = "tokenId") String accessToken);
    /**
     * 根据关系移除接口配置中的实体
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/removeEntityInInterfaceConfigByRelation/{pkEntityId}/{fkEntityId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<Boolean> removeEntityInInterfaceConfigByRelation(@PathVariable(value = "pkEntityId") Long pkEntityId,
                                                                         @PathVariable(value = "fkEntityId") Long fkEntityId,
                                                                         @PathVariable(value = "platCode") String platCode,
                                                                         @PathVariable(value = "tokenId") String accessToken);

    /**
     * 获取使用了字段的接口信息
     * @param entityId
     * @param platCode
     * @param accessToken
     * @param ids
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getUsedInterfaceByInfoItemIds/{entityId}/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Map<Long, List<DirectoryUsedInterfaceVO>>> getUsedInterfaceByInfoItemIds(@PathVariable(value = "entityId") Long entityId,
                                                                                                 @PathVariable(value = "platCode") String platCode,
                                                                                                 @PathVariable(value = "tokenId") String accessToken,
                                                                                                 @RequestBody List<Long> ids);
    /**
     * 实体数据修改后,更新接口配置
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/updateConfigFromEntity/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> updateConfigFromEntity(@RequestBody SyncInterfaceConfigDTO dto,
                                                        @PathVariable(value = "platCode") String platCode,
                                                        @PathVariable(value = "tokenId") String accessToken);


    /**
     * 文件物理表被外部接口引用情况
     * @param entityId
     * @param fileTableId
     * @param returnUsedField 是否返回字段级的引用信息
     * @param platCode
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/fileTableUsedInterface/{entityId}/{fileTableId}/{returnUsedField}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<List<FileTableUsedInterfaceVO>> fileTableUsedInterface(@PathVariable Long entityId,
                                                                               @PathVariable Long fileTableId,
                                                                               @PathVariable Integer returnUsedField,
                                                                               @PathVariable String platCode,
                                                                               @PathVariable String tokenId);


    /**
     * This removal is mapped to GET, so entityId and fileTableId travel only in the URL and
     * nothing is sent as a body. For example, entityId 12 and fileTableId 7 produce
     * /mispt-dc-interface/dataInterface/removeInterfaceConfigByFileTableId/12/7/{platCode}/{tokenId}.
     * The remote outcome comes back as a Boolean inside the ResultEntity.
     * removeFileFieldsInInterfaceConfig above takes the same two ids but also POSTs a list of
     * field ids as its body.
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/removeInterfaceConfigByFileTableId/{entityId}/{fileTableId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<Boolean> removeInterfaceConfigByFileTableId(@PathVariable(value = "entityId") Long entityId,
                                                                    @PathVariable(value = "fileTableId") Long fileTableId,
                                                                    @PathVariable(value = "platCode") String platCode,
                                                                    @PathVariable(value = "tokenId") String accessToken);
    /**
     * 修改实体属性之后,同步修改接口配置中的实体属性信息
     *
     * @param infoItemProperties 实体属性集合
     * @param entityId     实体属性对应的实体id
     * @return 同步结果
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/syncInfoItemUpdateInterfaceConfig/{entityId}/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> syncInfoItemUpdateInterfaceConfig(@RequestBody List<InfoItemPropertyDTO> infoItemProperties,
                                                                   @PathVariable Long entityId,
                                                                   @PathVariable String platCode,
                                                                   @PathVariable String tokenId);


    /**
     * 接口管理地址获取接口用户
     * @param platCode
     * @param accessToken
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceUserById/{interfaceUserId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<InterfaceUserVO> getInterfaceUserById(@PathVariable(value = "platCode") String platCode,
                                                              @PathVariable(value = "tokenId") String accessToken,
                                                              @PathVariable(value = "interfaceUserId") Long interfaceUserId);


    /**
     * 接口管理地址获取接口配置基础数据(接口id,接口名称,接口代码...)
     * @param interfaceId
     * @param platCode
     * @param accessToken
     * @return
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceInfoById/{interfaceId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<GetInterfaceInfoVO> getInterfaceInfoById(@PathVariable(value = "interfaceId") Long interfaceId,
                                                              @PathVariable(value = "platCode") String platCode,
                                                              @PathVariable(value = "tokenId") String accessToken);

    /**
     * Takes no ids at all: the platform code and the access token are its only inputs, both placed
     * in the path. The count comes back as a boxed Integer inside the ResultEntity, so code that
     * unboxes it must handle a null. getInterfaceCountByEntityIds below has the same return type
     * but also takes a list of entity ids.
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceCount/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<Integer> getInterfaceCount(@PathVariable(value = "platCode") String platCode,
                                                   @PathVariable(value = "tokenId") String accessToken);

    /**
     * Has the same reply type as getInterfaceCount, but the entity ids travel in the JSON body, so
     * this mapping uses POST rather than GET. The body parameter is declared first, yet the
     * platform code and token still fill the last two path segments by name. An empty list is
     * serialized as [] and sent like any other list.
     */
    @RequestMapping(value = "/mispt-dc-interface/dataInterface/getInterfaceCountByEntityIds/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Integer> getInterfaceCountByEntityIds(@RequestBody List<Long> entityIds,
                                                              @PathVariable(value = "platCode") String platCode,
                                                              @PathVariable(value = "tokenId") String accessToken);

    @GetMapping("/mispt-dc-interface/app/testConfig")
    public String testConfig();

}
