/*
 * Declares a Feign HTTP client for the "gispt-dc-apply" service. It reads directory trees, table
 * structures and table data (current and historical), entity and file-table details, entity
 * relations and usage records, monitoring counts, data sources, interface lists and
 * special-database details. It also writes operation logs and deletes usage and relation records.
 * Spring builds the implementation, and each method maps to one HTTP request. Path placeholders
 * are filled from @PathVariable arguments, any @RequestBody is serialized as the body, and the
 * reply is decoded into a typed ResultEntity. Every method takes a token that ends its path.
 * Failed calls can be routed to DataApplyClientFallBack.
 */
package com.prirera.data.resource.client;

import com.prirera.data.center.entity.dto.monitor.GetInterfaceDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyDirectoryTreeDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetUseRelationInterfaceInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.QueryEntityApplyUsedDTO;
import com.prirera.data.center.entity.dto.resource.etl.GetEtlTableInfoDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.OperateLogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO;
import com.prirera.data.center.entity.dto.resource.spatial.ImportSpatialTableDTO;
import com.prirera.data.center.entity.vo.resource.apply.ApplyDirectoryTreeItemVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.center.entity.vo.resource.spatial.ImportLayerFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.ApplyEntityAndDirInfo;
import com.prirera.data.center.entity.vo.statistics.CommonDataCountVO;
import com.prirera.data.center.entity.vo.statistics.GetDataInterfaceVO;
import com.prirera.data.resource.entity.dto.monitor.CheckInterfaceListDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.vo.monitor.ApplyDataMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.entity.vo.monitor.GetApplyInterfaceVO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseVO;
import com.prirera.data.resource.fallback.DataApplyClientFallBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import feign.Request;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Parameter order does not have to follow path order, because placeholders are bound by name.
 * getCheckDataInterfaceList, for example, passes the token first and the body second.
 * getTotalDataCount takes a feign Request.Options argument, which Feign does not send but uses to
 * override the connect and read timeouts for that one call. Its callers therefore choose the
 * timeouts. getDataCount is mapped as POST yet has no body, so only its id, platCode and token
 * travel in the path. When the circuit-breaker fallback is enabled, any new method must also be
 * implemented in DataApplyClientFallBack, because that class implements this interface.
 */
@FeignClient(value = "gispt-dc-apply", fallback = DataApplyClientFallBack.class, configuration = FeignConfig.class)
public interface DataApplyClient {

    /**
     * 获取目录数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getDirectoryTreeData/{token}", method = RequestMethod.POST)
    public ResultEntity<List<ApplyDirectoryTreeItemVO>> getDirectoryTree(@RequestBody GetApplyDirectoryTreeDTO queryDTO,
                                                                    @PathVariable String token);
    /**
     * 获取系统目录数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/getDirectoryTreeData/{token}", method = RequestMethod.POST)
    public ResultEntity<List<TableTreeVO>> getDirectoryTreeData(@RequestBody GetTableTreeDTO queryDTO,
                                                                         @PathVariable String token);
    /**
     * 获取历史系统目录数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/getDirectoryTreeHistoryData/{token}", method = RequestMethod.POST)
    public ResultEntity<List<TableTreeVO>> getDirectoryTreeHistoryData(@RequestBody GetTableTreeDTO queryDTO,
                                                                @PathVariable String token);

    /**
     * 获取表结构数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/getTableStructure/{token}", method = RequestMethod.POST)
    public ResultEntity<TableVO> getTableStructure(@RequestBody GetTableDTO queryDTO,
                                        @PathVariable String token);

    /**
     * No HTTP method is given, so the Spring MVC contract Feign uses treats this mapping as GET.
     * The template points at the same remote path as getEntityInfoByEntityId and returns the same
     * type. The only difference is the names of the placeholders: getEntityInfoById(7L, "t1")
     * yields .../getEntityInfoByEntityId/7/t1, exactly as getEntityInfoByEntityId(7L, "t1") does.
     */
    @RequestMapping("gispt-dc-apply/openapi/metadataentity/getEntityInfoByEntityId/{tableId}/{tokenId}")
    ResultEntity<GetApplyEntityInfoVO> getEntityInfoById(@PathVariable Long tableId, @PathVariable String tokenId);

    /**
     * Like the mapping above, this one has no method set and is sent as GET. The first segment
     * carries a file-table id, whereas getFileTableInfoByEntityId reaches a different path with an
     * entity id. Both decode into GetFileTableInfoVO, so callers must pick the method that matches
     * the kind of id they hold.
     */
    @RequestMapping("gispt-dc-apply/openapi/metadataentity/getFileTableInfoByFileTableId/{tableId}/{tokenId}")
    ResultEntity<GetFileTableInfoVO> getFileTableInfoByFileTableId(@PathVariable Long tableId, @PathVariable String tokenId);

    /**
     * 获取历史表结构数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/getHistoryTableStructure/{token}", method = RequestMethod.POST)
    public ResultEntity<TableVO> getHistoryTableStructure(@RequestBody GetTableDTO queryDTO,
                                                   @PathVariable String token);
    /**
     * 获取表数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/getTableData/{token}", method = RequestMethod.POST)
    public ResultEntity<List<Map<String, Object>>> getTableData(@RequestBody GetDataDTO queryDTO,
                                               @PathVariable String token);
    /**
     * 获取历史表数据
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/getHistoryTableData/{token}", method = RequestMethod.POST)
    ResultEntity<List<Map<String, Object>>> getHistoryTableData(@RequestBody GetDataDTO queryDTO, @PathVariable String token);

    /**
     * 写操作日志
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/lzdp/writeOperateLog/{token}",
                    method = RequestMethod.POST)
    ResultEntity<Boolean> writeOperateLog(@RequestBody OperateLogDTO queryDTO, @PathVariable String token);


    /**
     * 查询节点是否被平台引用
     *
     * @param queryDTO
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getDirectoryUseInfo/{tokenId}",
            method = RequestMethod.POST)
    public ResultEntity<List<ApplyPlatformUsageVO>> getDirectoryUseInfo(@RequestBody QueryEntityApplyUsedDTO queryDTO,
                                                                                  @PathVariable String tokenId);

    /**
     * 删除节点被平台引用的信息
     *
     * @param queryDTO
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/deleteDirectoryUsage/{tokenId}",
            method = RequestMethod.POST)
    public ResultEntity<Boolean> deleteDirectoryUsage(@RequestBody QueryEntityApplyUsedDTO queryDTO,
                                                      @PathVariable String tokenId);


    /**
     * 根据entityId获取文件表的信息
     *
     * @param entityId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getFileTableInfoByEntityId/{entityId}/{token}", method = RequestMethod.GET)
    public ResultEntity<GetFileTableInfoVO> getFileTableInfoByEntityId(@PathVariable Long entityId,
                                                            @PathVariable String token);

    /**
     * 根据目录id查询目录使用情况
     *
     * @param pkDirectory
     * @param fkDirectory
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getRelationUseInfo/{pkDirectory}/{fkDirectory}/{tokenId}",
            method = RequestMethod.GET)
    ResultEntity<List<GetUseRelationInterfaceInfoVO>> getUseRelationInterfaceInfos(@PathVariable Long pkDirectory,
                                                                             @PathVariable Long fkDirectory, @PathVariable String tokenId);

    /**
     * 根据id删除关联关系
     *
     * @param pkDirectory
     * @param fkDirectory
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/delEntityRelation/{pkDirectory}/{fkDirectory}/{tokenId}",
            method = RequestMethod.GET)
    ResultEntity<Boolean> deleteUseRelationInterface(@PathVariable Long pkDirectory,
                                                     @PathVariable Long fkDirectory,@PathVariable String tokenId);
    /**
     * 查询多个信息项是否被平台引用
     *
     * @param dto
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getInfoItemsUseInfo/{token}",
            method = RequestMethod.POST)
    ResultEntity<Map<Long, List<ApplyPlatformUsageVO>>> getInfoItemsUseInfo(@RequestBody GetInfoItemsUsageDTO dto, @PathVariable String token);

    /**
     * 修改信息项是否被平台引用状态
     *
     * @param dto
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/deleteInfoItemsUsage/{token}", method = RequestMethod.POST)
    ResultEntity<Boolean> deleteInfoItemsUsage(@RequestBody GetInfoItemsUsageDTO dto, @PathVariable String token);

    /**
     * 根据实体id 查询实体详细信息
     *
     * @param entityId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getEntityInfoByEntityId/{entityId}/{token}", method = RequestMethod.GET)
    ResultEntity<GetApplyEntityInfoVO> getEntityInfoByEntityId(@PathVariable Long entityId, @PathVariable String token);

    /**
     * 根据主键实体id 查询实体关系详细信息
     *
     * @param entityId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getRelationsByPkEntityId/{entityId}/{token}", method = RequestMethod.GET)
    ResultEntity<List<MetadataEntityRelationsVO>> getRelationsByPkEntityId(@PathVariable Long entityId, @PathVariable String token);

    /**
     * 根据外键实体id 查询实体关系详细信息
     *
     * @param entityId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getRelationsByFkEntityId/{entityId}/{token}", method = RequestMethod.GET)
    ResultEntity<List<MetadataEntityRelationsVO>> getRelationsByFkEntityId(@PathVariable Long entityId, @PathVariable String token);

    /**
     * 根据entityId 查询实体信息表 归属系统以及编码信息
     *
     * @param entityId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getTableConnectionInfo/{entityId}/{token}", method = RequestMethod.GET)
    ResultEntity<GetDataTableConnectionInfoVO> getDataTableConnectionInfo(@PathVariable Long entityId, @PathVariable String token);

    /**
     * 根据fileTableId 查询文件信息表中文件 归属系统以及编码信息
     *
     * @param filetableId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getFileTableConnectionInfo/{filetableId}/{token}", method = RequestMethod.GET)
    ResultEntity<GetDataTableConnectionInfoVO> getFileTableConnectionInfo(@PathVariable Long filetableId, @PathVariable String token);
    /**
     * 获取数据推送接口对接系统
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/monitoring/getDataPushInterfaceUser/{token}",
            method = RequestMethod.GET)
    ResultEntity<List<DataPushMonitorVo>> getDataPushMonitorVo(@PathVariable String token);

    /**
     * 获取公共数据量
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/monitoring/getCommonDataCount/{token}",
            method = RequestMethod.GET)
    ResultEntity<CommonDataCountVO> getCommonDataCount(@PathVariable String token);

    /**
     * 获取数据总量
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/monitoring/getTotalDataCount/{token}",
            method = RequestMethod.GET)
    ResultEntity<Integer> getTotalDataCount(Request.Options options, @PathVariable String token);
    /**
     * 获取特色专题库数量
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/monitoring/getSpecialDatabaseCount/{token}",
            method = RequestMethod.GET)
    ResultEntity<Integer> getSpecialDatabaseCount(@PathVariable String token);

    /**
     * 获取应用接口数量
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/monitoring/getApplyInterfaceCount/{token}",
            method = RequestMethod.GET)
    ResultEntity<Integer> getApplyInterfaceCount(@PathVariable String token);

    /**
     * 展示所有开发库
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/datasource/getApplyDatasource/{token}",
            method = RequestMethod.GET)
    ResultEntity<List<DataSourceVO>> getApplyDatasourceList(@PathVariable String token);

    /**
     * 根据各个接口模块的返回数据接口
     *
     * @param queryDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/webapi/interface/list/{token}",
            method = RequestMethod.POST)
    ResultEntity<GetApplyInterfaceVO> getInterfaceList(@RequestBody GetInterfaceDTO queryDTO, @PathVariable String token);


    /**
     * 根据数据源id 与表名 获取表信息
     *
     * @param getEtlTableInfoDTO
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getTableInfoByDataSourceIdAndTableName/{token}",
            method = RequestMethod.POST)
    ResultEntity<GetApplyEntityInfoVO> getTableInfoByDataSourceIdAndTableName(@RequestBody GetEtlTableInfoDTO getEtlTableInfoDTO, @PathVariable String token);

    /**
     * 输出数据资源系统
     * 获取所有可校验数据接口列表
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/dataInterface/getCheckDataInterfaceList/{token}",
            method = RequestMethod.POST)
    ResultEntity<List<GetDataInterfaceVO>> getCheckDataInterfaceList(@PathVariable String token,@RequestBody CheckInterfaceListDTO checkInterfaceListDTO);

    /**
     * Fetches a single data source by its id with GET. The id comes before the token in the path,
     * so getDatasourceById(5L, "t1") requests .../getDatasourceById/5/t1. The reply uses the same
     * DataSourceVO type as each entry returned by getApplyDatasourceList.
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/datasource/getDatasourceById/{dataSourceId}/{token}", method = RequestMethod.GET)
    ResultEntity<DataSourceVO> getDatasourceById(@PathVariable Long dataSourceId, @PathVariable String token);

    /**
     * 系统空间图层导入时获取图层的自增长字段
     *
     * @param importSpatialTableDTO
     * @param platCode
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getImportLayerField/{platCode}/{token}", method = RequestMethod.POST)
    ResultEntity<List<ImportLayerFieldVO>> getImportLayerField(@RequestBody ImportSpatialTableDTO importSpatialTableDTO,
                                                               @PathVariable String platCode,@PathVariable String token);

    /**
     * 根据id 查询空间数据库数据
     *
     * @param id
     * @param platCode
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/webapi/spatialdatabase/getData/{id}/{platCode}/{token}", method = RequestMethod.POST)
    ResultEntity<GetApplyInterfaceVO> getDataCount(@PathVariable Long id, @PathVariable String platCode,@PathVariable String token);

    /**
     * 根据id 查询特色专题库详情
     *
     * @param specialDatabaseId
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/specialdata/getSpecialDatabaseInfoById/{specialDatabaseId}/{token}", method = RequestMethod.GET)
    ResultEntity<ResSpecialDatabaseVO> getSpecialDatabaseInfoById(@PathVariable Long specialDatabaseId, @PathVariable String token);


    /**
     * 获取数据监控详情
     *
     * @param token
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openApi/monitoring/getDataMonitorDetails/{token}", method = RequestMethod.GET)
    ResultEntity<ApplyDataMonitorVO> getDataMonitorDetails(@PathVariable String token);


    /**
     * 根据实体id查询实体所在目录树名称
     *
     * @param entityId
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/getEntityDirectoryInfo/{entityId}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<ApplyEntityAndDirInfo> getEntityDirectoryInfo(@PathVariable Long entityId, @PathVariable String tokenId);


    /**
     * 根据目录id查询目录信息
     *
     * @param directoryId
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/gispt-dc-apply/openapi/metadataentity/selectDirectoryInfoById/{directoryId}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<ResAndDataDirectoryDTO> selectDirectoryInfoById(@PathVariable Long directoryId, @PathVariable String tokenId);
}
