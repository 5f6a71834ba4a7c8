/*
 * Provides a Spring component that answers every call of the data apply client interface with
 * null, doing no real work. This covers directory and table trees, table structure and row reads
 * with their history variants, usage and relation queries and deletions, connection info, counts
 * and monitor data. No method reads its arguments or keeps state, so results do not depend on call
 * order. Callers receive null where a ResultEntity is expected and must check for it before
 * reading data, counts or Boolean outcomes.
 */
package com.prirera.data.resource.fallback;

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
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.entity.dto.monitor.CheckInterfaceListDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.vo.monitor.ApplyDataMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.entity.vo.monitor.GetApplyInterfaceVO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseVO;
import com.prirera.framework.entity.entity.ResultEntity;

import feign.Request;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DataApplyClientFallBack implements DataApplyClient {

    /**
     * 获取目录树
     *
     * @param paramDTO
     */
    @Override
    public ResultEntity<List<ApplyDirectoryTreeItemVO>> getDirectoryTree(GetApplyDirectoryTreeDTO paramDTO,String token) {

        String json = "{\n" +
                "  \"directoryTreeList\": [\n" +
                "    {\n" +
                "      \"directoryId\": \"790701948602593280\",\n" +
                "      \"parentDirectoryId\": null,\n" +
                "      \"directoryName\": \"sample\",\n" +
                "      \"directoryType\": 0,\n" +
                "      \"platCode\": \"2\",\n" +
                "      \"children\": [\n" +
                "        {\n" +
                "          \"directoryId\": \"790701948602593280\",\n" +
                "          \"parentDirectoryId\": null,\n" +
                "          \"directoryName\": \"sample\",\n" +
                "          \"directoryType\": 0,\n" +
                "          \"platcode\": \"2\",\n" +
                "          \"children\": null\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  ]\n" +
                "}";
        // The tree parameters and token are not read, and the caller gets null.
        return null;
    }

    /**
     * 获取数据树
     *
     * @param tableTreeDTO
     * @return 目录树
     */
    @Override
    public ResultEntity<List<TableTreeVO>> getDirectoryTreeData(GetTableTreeDTO tableTreeDTO,String token) {

        // The current table tree is not fetched; null comes back rather than an empty list, so
        // iterating over it needs a null check first.
        return null;
    }

    /**
     * 获取数据树
     *
     * @param tableTreeDTO
     * @return 目录树
     */
    @Override
    public ResultEntity<List<TableTreeVO>> getDirectoryTreeHistoryData(GetTableTreeDTO tableTreeDTO,String token) {

        // The history tree lookup returns null, just like the current-data variant.
        return null;
    }


    /**
     * 获取表结构
     *
     * @param tableDTO
     * @return 表对象
     */
    @Override
    public ResultEntity<TableVO> getTableStructure(GetTableDTO tableDTO,String token) {

        // No structure is read for the requested table, so reading columns off the result throws
        // NullPointerException.
        return null;
    }

    @Override
    public ResultEntity<GetApplyEntityInfoVO> getEntityInfoById(Long tableId, String tokenId) {
        // Nothing is looked up by tableId.
        return null;
    }


    @Override
    public ResultEntity<GetFileTableInfoVO> getFileTableInfoByFileTableId(Long tableId, String tokenId) {
        // The file table id is not used.
        return null;
    }

    /**
     * 获取表结构
     *
     * @param tableDTO
     * @return 表对象
     */
    @Override
    public ResultEntity<TableVO> getHistoryTableStructure(GetTableDTO tableDTO,String token) {

        // The history structure lookup, like the current one, gives back null.
        return null;
    }

    /**
     * 获取表数据
     *
     * @param dataDTO
     * @return 表数据
     */
    @Override
    public ResultEntity<List<Map<String, Object>>> getTableData(GetDataDTO dataDTO,String token) {

        // No rows are read; null is not an empty row list, so size alone cannot tell "no rows"
        // from "no result".
        return null;
    }

    /**
     * 获取表数据
     *
     * @param dataDTO
     * @return 表数据
     */
    @Override
    public ResultEntity<List<Map<String, Object>>> getHistoryTableData(GetDataDTO dataDTO,String token) {

        // History rows also come back as null.
        return null;
    }

    /**
     * 记录日志
     *
     * @param operateLogDTO
     */
    @Override
    public ResultEntity<Boolean> writeOperateLog(OperateLogDTO operateLogDTO,String token) {

        // The operate log is not written anywhere, and no Boolean confirms a write.
        return null;
    }

    /***
     * 标准模块  数据资源使用情况
     * @param tokenId
     */
    @Override
    public ResultEntity<List<ApplyPlatformUsageVO>> getDirectoryUseInfo(QueryEntityApplyUsedDTO param,String tokenId) {
        // Directory usage is not queried, and null comes back in place of a usage list.
        return null;
    }

    @Override
    public ResultEntity<Boolean> deleteDirectoryUsage(QueryEntityApplyUsedDTO param, String tokenId) {
        // Nothing is deleted; the null says neither that the delete worked nor that it failed.
        return null;
    }

    @Override
    public ResultEntity<GetFileTableInfoVO> getFileTableInfoByEntityId(Long entityId, String token) {
        // The lookup goes by entity id rather than file table id, and it still returns null.
        return null;
    }

    /***
     * 标准模块  数据资源使用情况
     * @param tokenId
     */
    @Override
    public ResultEntity<List<GetUseRelationInterfaceInfoVO>> getUseRelationInterfaceInfos(Long pkDirectory,
            Long fkDirectory,String tokenId) {
        // Both the primary and the foreign directory ids are ignored.
        return null;
    }


    @Override
    public ResultEntity<Boolean> deleteUseRelationInterface(Long pkDirectory, Long fkDirectory, String tokenId) {
        // No relation interface is removed for the two directories.
        return null;
    }

    /**
     * 信息项的使用情况
     */
    @Override
    public ResultEntity<Map<Long,List<ApplyPlatformUsageVO>>> getInfoItemsUseInfo(GetInfoItemsUsageDTO queryParam,String token) {
        // No map from info item id to usage list is built; callers get null instead of an empty
        // map.
        return null;
    }

    @Override
    public ResultEntity<Boolean> deleteInfoItemsUsage(GetInfoItemsUsageDTO queryParam, String token) {
        // Info item usage is left unchanged.
        return null;
    }
    /**
     * 查询
     * @param entityId
     * @param token
     */
    @Override
    public ResultEntity<GetApplyEntityInfoVO> getEntityInfoByEntityId (Long entityId, String token) {

        return null;
    }

    /**
     * 根据主实体ID查询关联实体信息
     * @param entityId
     * @param token
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getRelationsByPkEntityId(Long entityId, String token) {
        // No relations are found for the primary entity.
        return null;
    }

    /**
     * 根据从表ID查询该从表信息及其所有关联主实体信息
     * @param entityId
     * @param token
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getRelationsByFkEntityId(Long entityId, String token) {
        // No relations are found for the foreign-key entity.
        return null;
    }

    /**
     * 查询某个数据表所有关联的外联与补采的接口
     * @param entityId
     * @param token
     */
    @Override
    public ResultEntity<GetDataTableConnectionInfoVO> getDataTableConnectionInfo(Long entityId, String token) {
        // Connection info for the data table is not gathered.
        return null;
    }

    /**
     * 查询某个文件表所有关联的外联与补采的接口
     * @param filetableId
     * @param token
     */
    @Override
    public ResultEntity<GetDataTableConnectionInfoVO>getFileTableConnectionInfo(Long filetableId,String token) {
        // Connection info for the file table is not gathered either.
        return null;
    }

    /**
     * 根据平台code查询数推监控接口
     * @param token
     */
    @Override
    public ResultEntity<List<DataPushMonitorVo>> getDataPushMonitorVo(String token) {
        // Only the token is taken, and no monitor list is returned.
        return null;
    }

    /**
     * 获取所有目录表 资量
     * @param token
     */
    @Override
    public ResultEntity<CommonDataCountVO> getCommonDataCount(String token) {
        // No count object is returned, so a caller summing counts must guard against null.
        return null;
    }

    /**
     * Unlike the other methods, this one also takes Feign Request.Options, which carry per-call
     * connect and read timeouts; they are ignored here.
     */
    @Override
    public ResultEntity<Integer> getTotalDataCount(Request.Options options,String token) {
        // No total is computed, and null comes back rather than 0.
        return null;
    }

    /**
     * 获取专题库数量
     */
    @Override
    public ResultEntity<Integer> getSpecialDatabaseCount(String token) {
        // The count is null rather than 0, so unboxing it into an int throws NullPointerException.
        return null;
    }


    /**
     * 已对外提供的数据接口（对外服务）
     */
    @Override
    public ResultEntity<Integer> getApplyInterfaceCount(String token) {
        // The apply interface count gives the same null-instead-of-zero result.
        return null;
    }

    @Override
    public ResultEntity<List<DataSourceVO>> getApplyDatasourceList(String token) {
        // No data source list is read.
        return null;
    }

    /**
     * 查询接口列表及其统计事项
     * @param interfaceDTO
     * @param token
     * @return ResultEntity<GetApplyInterfaceVO>
     */
    @Override
    public ResultEntity<GetApplyInterfaceVO> getInterfaceList(GetInterfaceDTO interfaceDTO, String token) {
        // Neither the interface query nor its statistics is run.
        return null;
    }

    /**
     * 通过数据源ID和表名查询表信息
     * @param param
     * @param token
     */
    @Override
    public ResultEntity<GetApplyEntityInfoVO> getTableInfoByDataSourceIdAndTableName(GetEtlTableInfoDTO param,
            String token) {
        // Neither the data source id nor the table name inside param is used.
        return null;
    }

    /**
     * The token comes first and the DTO second here, the reverse of most methods in this class;
     * neither is read.
     */
    @Override
    public ResultEntity<List<GetDataInterfaceVO>> getCheckDataInterfaceList(String token,
            CheckInterfaceListDTO checkInterfaceListDTO) {
        return null;
    }

    /**
     * 通过id查询数据源
     * @param dataSourceId
     * @param token
     * @return ResultEntity<DataSourceVO>
     */
    @Override
    public ResultEntity<DataSourceVO> getDatasourceById(Long dataSourceId, String token) {
        // No data source is looked up by id.
        return null;
    }

    /*
    导入图层数据
     */
    @Override
    public ResultEntity<List<ImportLayerFieldVO>> getImportLayerField(ImportSpatialTableDTO param,String platCode, String token) {
       // No layer fields are read from the spatial import parameters.
       return null;
    }

    /*
    根据接口id查询数据资量
     */
    @Override
    public ResultEntity<GetApplyInterfaceVO> getDataCount(Long id,String platCode, String token) {
        // The interface id and the platform code are ignored.
        return null;
    }

    @Override
    public ResultEntity<ResSpecialDatabaseVO> getSpecialDatabaseInfoById(Long specialDatabaseId, String tokenId) {
        return null;
    }

    @Override
    public ResultEntity<ApplyDataMonitorVO> getDataMonitorDetails(String tokenId) {
        // Monitor details are not gathered.
        return null;
    }

    @Override
    public ResultEntity<ApplyEntityAndDirInfo> getEntityDirectoryInfo(Long entityId, String tokenId) {
        // No entity or directory info is built for the entity id.
        return null;
    }

    @Override
    public ResultEntity<ResAndDataDirectoryDTO> selectDirectoryInfoById(Long directoryId, String tokenId) {
        // No directory info is selected for the id.
        return null;
    }

}
