package com.prirera.data.resource.service.collectiontool.impl;
import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.collectiontool.HaveFileTableDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingInformationItemVO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.data.resource.service.resstructured.IResStructuredService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection , IManage{
    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 元数据与数据实体间关系
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;
    @Autowired
    IFileChunkUploadService chunkUploadService;

    @Autowired
    IResStructuredService resStructuredService;

    /**
     * 删除文件表数据
     *
     * @param metadataEntityPO    元数据实体
     * @param platCode            平台编码
     * @param dataList            数据
     * @param tokenId             tokenId
     * @param dataResourceCategory 数据资源目录或资源目录
     * @return 文件表名与被删除文件ID的对应关系
     */
    private Map<String, List<String>> deleteFileTableData(MetadataEntityPO metadataEntityPO, String platCode, List<Map<String, Object>> dataList, String tokenId, Integer dataResourceCategory) {
        Map<String, List<String>> tableNameAndFileIdData = new HashMap<>();
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(metadataEntityPO.getDirectoryId(), platCode, dataResourceCategory, tokenId);
        //查询出文件表信息
        if (metadataDirectoryPO.getFileTableId() != null) {
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectoryPO.getFileTableId(), platCode, dataResourceCategory, tokenId);
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId, fileInfoTable.getDataSourceId(), platCode);
            try (FileOperationClient client = chunkUploadService.getDCFileOperationClient()) {
                for (Map<String, Object> data : dataList) {
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append("UPDATE ").append(handleField(dataStructProvider.getDbType(), fileInfoTable.getFileTableName())).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1 where 1=1");
                    updateSql.append(" and ").append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)).append("=").append(handleData(data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)), dataStructProvider.getDbType()));
                    StringBuilder whereSql = new StringBuilder();
                    whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE))
                            .append("=0 ")
                            .append(" and ")
                            .append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)).append("=")
                            .append(handleData(data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)),dataStructProvider.getDbType()));
                    //获取到需要删除的数据
                    List<Map<String, Object>> fileTableDataList = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql.toString());
                    if (!CollectionUtils.isEmpty(fileTableDataList)) {
                        List<String> fileTableIdList = new ArrayList<>();
                        tableNameAndFileIdData.put(fileInfoTable.getFileTableName(), fileTableIdList);
                        dataStructProvider.execQuery(updateSql.toString());
                        handleFileData(fileTableDataList);
                        for (Map<String, Object> fileTableData : fileTableDataList) {
                            fileTableIdList.add(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString());
                            client.deleteFile(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH).toLowerCase()).toString(),
                                    fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                            resStructuredService.delFileResStructuredData(client, Long.valueOf(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString()), metadataDirectoryPO.getFileTableId(), platCode, tokenId);
                            //添加历史
                            CompletableFuture.runAsync(() -> {
                                historyTableManager.batchDeleteData(dataStructProvider, fileInfoTable.getFileTableName(), Collections.singletonList(fileTableData), platCode, tokenId, DCConst.TableType.FILETABLE,
                                        getFileTablePKFieldList(fileInfoTable, platCode));
                            });
                        }
                        if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                            //删除数据浏览中的文件数据
                            ((IDataBrowse) ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class))
                                    .deleteBySysFileId(fileTableIdList, metadataDirectoryPO.getSpecialDatabaseId(), platCode, tokenId);
                        }
                        sysDeleteBaseLog(fileTableDataList, fileInfoTable.getFileTableName(), null, tokenId, true, platCode);
                    }
                    //标签删除中间表数据
                    String dataId = String.valueOf(metadataDirectoryPO.getFileTableId());
                    dataStandardClient.deleteTagDataRelationByDataId(dataId, platCode, tokenId);
                }
            } catch (Exception e) {
                LogHelper.error("\u6587\u4ef6\u5220\u9664\u53d1\u751f\u5f02\u5e38",ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return tableNameAndFileIdData;
    }

    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryId(Long directoryId,String tokenId,Boolean isCheckIsMaster,String platCode, Integer dataResourceCategory,String dirPlatCode) {
        return selectFillInTheDataByDirectoryId(directoryId, tokenId, false, platCode, dataResourceCategory, false, dirPlatCode);
    }


    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryId(Long directoryId,String tokenId,Boolean isCheckIsMaster,String platCode, Integer dataResourceCategory, Boolean isOnlyCurEntity, String dirPlatCode){
        FillInTheDataVO fillInTheDataVO = new FillInTheDataVO();
        MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, dirPlatCode, tokenId);
        if (metadataEntity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getMessage());
        }
        if (isCheckIsMaster){
            ResultEntity checkIsMaster = checkIsMaster(metadataEntity, dataResourceCategory, dirPlatCode);
            if (checkIsMaster.getCode() != 0){
                return checkIsMaster;
            }
        }
        fillInTheDataVO.setMasterDatasourceId(metadataEntity.getDataSourceId());
        fillInTheDataVO.setEntityTableName(metadataEntity.getEntityTableName());
        fillInTheDataVO.setEntityId(metadataEntity.getEntityId());
        fillInTheDataVO.setShowTableName(metadataEntity.getEntityName());
        List<DataFillingInformationItemVO> dataFillingInformationItemVOList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(),dataResourceCategory,dirPlatCode,tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        if (metadataEntityInfoItemList.isEmpty()){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_FIELDS.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_FIELDS.getMessage());
        }
        convertInfoItemToDataFillingInformationItemList(dirPlatCode,tokenId,metadataEntityInfoItemList,dataFillingInformationItemVOList);
        fillInTheDataVO.setDataFillingInformationItemVOList(dataFillingInformationItemVOList);
        HaveFileTableDTO haveFileTableDTO = haveFileTable(directoryId,dirPlatCode,dataResourceCategory,tokenId);
        fillInTheDataVO.setIsHaveFileInfoTable(haveFileTableDTO.getIsHaveFileInfoTable());
        fillInTheDataVO.setIsHaveExtendedField(haveFileTableDTO.getIsHaveExtendedField());
        fillInTheDataVO.setNaturalKeyList(haveFileTableDTO.getNaturalKeyList());
        fillInTheDataVO.setFileTableId(haveFileTableDTO.getFileTableId());
        if (!isOnlyCurEntity){
            List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(metadataEntity.getEntityId(),dataResourceCategory,dirPlatCode);
            List<MetadataEntityPO> childMetadataEntityList = new ArrayList<>();
            List<FieldRelationshipVO> fieldRelationshipVOList = new ArrayList<>();
            if (metadataEntityRelationsList!=null){
                for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                    MetadataEntityPO metadataEntityPO =  MetadataManager.selectEntityByEntityId(metadataEntityRelations.getFkEntityId(),dataResourceCategory,dirPlatCode,tokenId);
                    FieldRelationshipVO fieldRelationship =  getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(),metadataEntityRelations.getFkInfoItemId(),dirPlatCode,tokenId,dataResourceCategory);
                    if (fieldRelationship!=null){
                        fieldRelationshipVOList.add(fieldRelationship);
                    }
                    childMetadataEntityList.add(metadataEntityPO);
                }
            }
            childMetadataEntityList = childMetadataEntityList.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(MetadataEntityPO::getEntityId))), ArrayList::new
                )
            );
            fillInTheDataVO.setChildMetadataEntityList(evaluationChildMetadataEntityVO(childMetadataEntityList,fieldRelationshipVOList,dirPlatCode,dataResourceCategory,tokenId));
        }
        return ResultEntity.successMessage(fillInTheDataVO);
    }

    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdOnlyCurEntity(Long directoryId, String tokenId, String platCode, Integer dataResourceCategory, String dirPlatCode){
        return selectFillInTheDataByDirectoryId(directoryId, tokenId, false, platCode, dataResourceCategory, true, dirPlatCode);
    }

    /**
     * 转化信息项为填写数据
     *
     * @param metadataEntityInfoItemList            元数据实体信息项
     * @param dataFillingInformationItemVOList      数据填充信息项
     */
    private void convertInfoItemToDataFillingInformationItemList(String platCode,String tokenId,List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, List<DataFillingInformationItemVO> dataFillingInformationItemVOList) {
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            if(DCConst.FALSE.equals(metadataEntityInfoItemPO.getShowInEdit())){
                continue;
            }
            DataFillingInformationItemVO dataFillingInformationItemVO = new DataFillingInformationItemVO();
            convertInfoItemToDataFillingInformationItem(dataFillingInformationItemVO, metadataEntityInfoItemPO,platCode,tokenId);
            dataFillingInformationItemVOList.add(dataFillingInformationItemVO);
        }
    }

    /**
     * 转化信息项为填写数据
     *
     * @param dataFillingInformationItemVO      数据填充信息项
     * @param metadataEntityInfoItemPO          元数据实体信息项
     */
    private void convertInfoItemToDataFillingInformationItem(DataFillingInformationItemVO dataFillingInformationItemVO, MetadataEntityInfoItemPO metadataEntityInfoItemPO, String platCode, String tokenId) {
        dataFillingInformationItemVO.setInfoItemCode(metadataEntityInfoItemPO.getDataItemName());
        dataFillingInformationItemVO.setInfoItemName(metadataEntityInfoItemPO.getInfoItemName());
        dataFillingInformationItemVO.setIsRequired(metadataEntityInfoItemPO.getIsRequired());
        dataFillingInformationItemVO.setIsPrimaryKey(metadataEntityInfoItemPO.getIsPrimaryKey());
        dataFillingInformationItemVO.setDatarule(metadataEntityInfoItemPO.getDataRule());
        dataFillingInformationItemVO.setDataRange(metadataEntityInfoItemPO.getDataRange());
        dataFillingInformationItemVO.setDataRuleDescription(metadataEntityInfoItemPO.getDataRuleDescription());
        dataFillingInformationItemVO.setDataRangeConfig(metadataEntityInfoItemPO.getData_range_config());
        dataFillingInformationItemVO.setId(metadataEntityInfoItemPO.getInfoItemId());
        if (metadataEntityInfoItemPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(),platCode,tokenId).getObj();
            dataFillingInformationItemVO.setDataLength(metadataEntityDataItemVO.getDataLength());
            dataFillingInformationItemVO.setDataScale(metadataEntityDataItemVO.getDataScale());
            dataFillingInformationItemVO.setDataType(metadataEntityDataItemVO.getDataType());
        }
        if (metadataEntityInfoItemPO.getDataRange()!=null){
            // 字典
            MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(),platCode,tokenId).getObj();
            dataFillingInformationItemVO.setDataRangeSplitSymbol(metadataCommonCodeVO.getDataRangeSplitSymbol());
        }
    }

    /**
     * 检查ismaster
     *
     * @param metadataEntity            元数据实体
     * @param dataResourceCategory      数据资源目录或资源目录
     * @return {@link ResultEntity}
     */
    private ResultEntity checkIsMaster(MetadataEntityPO metadataEntity,Integer dataResourceCategory,String platCode) {
        //检查是否为子表（判断该表绑定的表是否为绑定的表的子表）
        List<MetaEntityRelationsVO> parentMetadataEntityRelationsList = iResAndDataEntityRelation.getParentRelationsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode);
        if (parentMetadataEntityRelationsList != null && !parentMetadataEntityRelationsList.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_THE_BOUND_TABLE_SET_CHILD_TABLE.getCode(), StatusCodeEnum.DATA_RESOURCE_THE_BOUND_TABLE_SET_CHILD_TABLE.getMessage());

        }
        return ResultEntity.successMessage(null);
    }


    /**
     * 文件上传
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @param dataResourceCategory
     * @return {@link ResultEntity}{@link List}{@link DataFillingInformationItemVO}
     */
    @Override
    public ResultEntity<List<DataFillingInformationItemVO>> selectUploadFile(Long directoryId, String tokenId, String platCode, Integer dataResourceCategory) {
        List<DataFillingInformationItemVO> dataFillingInformationItemVOList = new ArrayList<>();
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory, tokenId);
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectoryPO.getFileTableId(), platCode, dataResourceCategory, tokenId);
        if(fileInfoTable == null){
            return ResultEntity.successMessage(dataFillingInformationItemVOList);
        }
        List<ResAndDataFileFieldDTO> tempFileInfoFieldList = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
        if (tempFileInfoFieldList == null) {
            return ResultEntity.successMessage(dataFillingInformationItemVOList);
        }
        MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, platCode, tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(),dataResourceCategory,platCode,tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        tempFileInfoFieldList = tempFileInfoFieldList.stream().filter(s-> DCConst.FALSE.equals(s.getIsSystem())&&DCConst.TRUE.equals(s.getFieldStatus())).collect(Collectors.toList());

        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s->DCConst.TRUE.equals(s.getIsPrimaryKey())).collect(Collectors.toList());
        for (FileInfoFieldPO fileInfoFieldPO :tempFileInfoFieldList){
            //跳过不在编辑中显示的字段和系统字段
            if (!DCConst.FALSE.equals(fileInfoFieldPO.getShowInEdit())&&!DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())){
                boolean result = true;
                if (result){
                    DataFillingInformationItemVO dataFillingInformationItemVO = new DataFillingInformationItemVO();
                    dataFillingInformationItemVO.setInfoItemName(fileInfoFieldPO.getFieldCnName());
                    dataFillingInformationItemVO.setIsRequired(fileInfoFieldPO.getIsRequired());
                    dataFillingInformationItemVO.setIsPrimaryKey(fileInfoFieldPO.getIsPrimaryKey());
                    dataFillingInformationItemVO.setInfoItemCode(fileInfoFieldPO.getFieldName());
                    dataFillingInformationItemVO.setDataLength(fileInfoFieldPO.getFieldLength());
                    dataFillingInformationItemVO.setDataScale(fileInfoFieldPO.getFieldScale());
                    dataFillingInformationItemVO.setDataType(fileInfoFieldPO.getFieldType());
                    dataFillingInformationItemVO.setDataRangeConfig(fileInfoFieldPO.getDataRangeConfig());
                    dataFillingInformationItemVO.setDataRange(fileInfoFieldPO.getDataRange());
                    dataFillingInformationItemVO.setId(fileInfoFieldPO.getFieldId());

                    if (fileInfoFieldPO.getDataRange()!=null){
                        // 字典
                        MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(fileInfoFieldPO.getDataRange(),platCode,tokenId).getObj();
                        dataFillingInformationItemVO.setDataRangeSplitSymbol(metadataCommonCodeVO.getDataRangeSplitSymbol());
                    }

                    dataFillingInformationItemVOList.add(dataFillingInformationItemVO);
                }
            }
        }
        return ResultEntity.successMessage(dataFillingInformationItemVOList);
    }
}
