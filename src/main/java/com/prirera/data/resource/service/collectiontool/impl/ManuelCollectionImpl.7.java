package com.prirera.data.resource.service.collectiontool.impl;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.entity.dto.collectiontool.ChildDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.HaveFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildDetailVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingInformationItemVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataRangeValueShowVO;
import com.prirera.data.resource.entity.vo.collectiontool.SaveFillInTheDataBaseVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.AsyncExecuteUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;
    /**
     * 根据已经选中的码值项重新组装码值树
     * @param dataRangeValueShowVOList 码值树
     * @param selectMetadataCommonCodeItemList 已经选中的码值项
     */
    private void reAssembleDataRangeValueShowTreeBySelected(List<DataRangeValueShowVO> dataRangeValueShowVOList,
                                                            List<Long> selectMetadataCommonCodeItemList) {
        // Prunes the code-value tree in place. A selected node keeps its children and is pruned
        // recursively. An unselected node stays in the list but loses its whole subtree. A null or
        // empty list ends the recursion, and the selected list must be non-null whenever the tree
        // is not empty.
        if (!CollectionUtils.isEmpty(dataRangeValueShowVOList)) {
            for (int i = 0; i < dataRangeValueShowVOList.size(); i++) {
                DataRangeValueShowVO next = dataRangeValueShowVOList.get(i);
                if (!selectMetadataCommonCodeItemList.contains(next.getCodeItemId())) {
                    next.setChild(null);
                } else {
                    reAssembleDataRangeValueShowTreeBySelected(next.getChild(), selectMetadataCommonCodeItemList);
                }
            }
        }
    }
    @Override
    public ResultEntity<ChildDetailVO> getChildDetail(Long masterEntityId, Long entityId,
                                                      String tokenId, String platCode, Integer dataResourceCategory) {
        ChildDetailVO childDetailVO = new ChildDetailVO();
        // 查询实体
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId);

        // 根据关联关系的外键值获取子表实体信息
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(
                masterEntityId, dataResourceCategory, platCode);
        // Keeps only the relations whose foreign-key entity is the requested child entity.
        // getFkEntityId() must be non-null for every relation.
        metadataEntityRelationsList = metadataEntityRelationsList.stream()
                .filter(s -> s.getFkEntityId().equals(entityId)).collect(Collectors.toList());
        // 子表信息项填报集合
        List<DataFillingInformationItemVO> dataFillingInformationItemVOList = new ArrayList<>();
        // 查询实体下信息项
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId,
                dataResourceCategory, platCode, tokenId);
        metadataEntityInfoItemPOList = filterInfoItemList(metadataEntityInfoItemPOList);

        // 判断是否有关联的动模元数据以及动模元数据扩展字段
        HaveFileTableDTO haveFileTableDTO = haveFileTable(metadataEntity.getDirectoryId(),platCode, dataResourceCategory, tokenId);

        // 遍历信息项
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
            // A null showInEdit counts as shown. Only an explicit FALSE hides the item.
            if (DCConst.FALSE.equals(metadataEntityInfoItemPO.getShowInEdit())) {
                continue;
            }
            DataFillingInformationItemVO dataFillingInformationItemVO = new DataFillingInformationItemVO();
            //信息项信息
            convertInfoItemToDataFillingInformationItem(dataFillingInformationItemVO, metadataEntityInfoItemPO, platCode,  tokenId);
            // 判断是否是外键
            boolean result = false;
            // Information items that serve as the foreign key to the master are left out of the
            // fill-in list.
            for (MetaEntityRelationsVO metadataEntityRelationsPO: metadataEntityRelationsList) {
                if (metadataEntityRelationsPO.getFkInfoItemId().equals(metadataEntityInfoItemPO.getInfoItemId())) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                dataFillingInformationItemVOList.add(dataFillingInformationItemVO);
            }
        }
        childDetailVO.setIsHaveFileInfoTable(haveFileTableDTO.getIsHaveFileInfoTable());
        childDetailVO.setIsHaveExtendedField(haveFileTableDTO.getIsHaveExtendedField());
        childDetailVO.setChildInformationItemList(dataFillingInformationItemVOList);
        childDetailVO.setFileTableId(haveFileTableDTO.getFileTableId());
        childDetailVO.setNaturalKeyList(haveFileTableDTO.getNaturalKeyList());
        return ResultEntity.successMessage(childDetailVO);
    }
    @Override
    public ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTable(Long entityId,
                                                                      String platCode,
                                                                      Integer dataResourceCategory,
                                                                      String tokenId) {
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(
                entityId, dataResourceCategory, platCode);

        // Any child relation is enough. In that case the entity and directory are not looked up.
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            return ResultEntity.successMessage(true);
        }
        // 查询实体
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId);

        // 查询目录
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), platCode, dataResourceCategory, tokenId);

        // 判断有没有文件表
        if (metadataDirectoryPO.getFileTableId() != null) {
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectoryPO.getFileTableId(), platCode, dataResourceCategory, tokenId);
            // A file table id on the directory whose table cannot be found falls through to false.
            if (fileInfoTable != null) {
                return ResultEntity.successMessage(true);
            }
        }
        return ResultEntity.successMessage(false);
    }
    @Override
    public ResultEntity<Boolean> saveFillInTheData(SaveFillInTheDataDTO saveFillInTheDataDTO) throws Exception {
        // When a template id is given, the template's platform code and directory replace the
        // values sent by the caller. This must run before verification so the checks see the
        // template values.
        if (saveFillInTheDataDTO.getId() != null) {
            // 根据id查询模板
            ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(this.getDefaultCode(),
                    ICollectionToolDao.class);
            FormTemplatePO formTemplate = collectionToolDao.selectFormTemplateById(saveFillInTheDataDTO.getId());
            // 使用模板所属的平台编码和目录
            saveFillInTheDataDTO.setDirPlatCode(formTemplate.getPlatCode());
            saveFillInTheDataDTO.setDirectoryId(formTemplate.getDirectoryId());
        }
        //参数判断
        ResultEntity verification = verification(saveFillInTheDataDTO);
        // Any non-zero code is a failure and is returned to the caller as-is.
        if (verification.getCode() != 0) return verification;
        //目录服务基础数据查询
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = getResAndDataDirectoryDTO(saveFillInTheDataDTO);
        //删除文件及其子表数据
        deleteFileAndChildTableData(saveFillInTheDataDTO, resAndDataDirectoryDTO);
        //组装主要存储所需的信息
        List<String> masterPrimaryKeyList = new ArrayList<>();
        // Runs parallel to getChildTable(). Entry i holds the primary key fields of child table i,
        // and saveFillInTheDataForChildTable reads it by the same index, so the two lists must
        // keep the same order and size.
        List<List<String>> childPrimaryKeyList = new ArrayList<>();
        List<String> childReferenceFieldList = new ArrayList<>();
        // Shared by the master file save and every child file save, so entries added for the
        // master are still present when child files are processed.
        Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap = new HashMap<>();
        // 判断主表中字段是否都存在
        if (checkFiledExist(saveFillInTheDataDTO.getMasterTable(), masterPrimaryKeyList,
                saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDataResourceCategory())) {
            // checkFiledExist returns true when a field no longer exists, which makes true the
            // error case. On success it also fills masterPrimaryKeyList for the save below.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_MODIFY_NO_SAVE.getCode(), "表【"+ saveFillInTheDataDTO.getMasterTable().getTableName() + "】信息项字段已经被修改，无法保存");
        }
        // 判断子表中字段是否都存在
        for (InsertChildTableDataDTO insertChildTableDataDTO : saveFillInTheDataDTO.getChildTable()) {
            List<String> childPrimaryKey = new ArrayList<>();
            if (checkChildFiledExist(insertChildTableDataDTO, childPrimaryKey, saveFillInTheDataDTO.getDirPlatCode(),
                    saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_MODIFY_NO_SAVE.getCode(),  "表【"+ insertChildTableDataDTO.getTableName() + "】信息项字段已经被修改，无法保存");
            }
            childPrimaryKeyList.add(childPrimaryKey);
        }
        //主要存储所需的基础信息
        SaveFillInTheDataBaseVO baseData = getBaseData(saveFillInTheDataDTO, resAndDataDirectoryDTO);

        // 查询动模是否存在
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(baseData.getMetadataDirectoryPO().getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(),saveFillInTheDataDTO.getTokenId());
        List<ResAndDataFileFieldDTO> masterFileInfoFields = null;
        // masterFileInfoFields stays null unless the file table exists and has an id.
        if (fileInfoTable != null) {
            if (fileInfoTable.getFileTableId() != null) {
                // 查询主表的文件字段
                masterFileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
            }
        }
        //增加子表与主表的关联字段值
        addValueChildTableField(saveFillInTheDataDTO.getMasterTable(), saveFillInTheDataDTO.getChildTable(), childReferenceFieldList,
                saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
        // 添加主表数据
        ResultEntity result = saveData(saveFillInTheDataDTO.getMasterTable(), baseData.getMode(), masterPrimaryKeyList,
                baseData.getUserName(), saveFillInTheDataDTO.getTokenId(), false, childReferenceFieldList,
                saveFillInTheDataDTO.getId(), saveFillInTheDataDTO.getDirPlatCode(),
                saveFillInTheDataDTO.getFileTableDTOList(),saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getUserId());
        if (result.getCode() != 0) return result;
        // The master save's result object is passed on as a map of the saved data. File rows use
        // it to link to the master record.
        if (fileInfoTable != null) {
            //主表文件数据入库
            result = conductFileTable(masterFileInfoFields, masterPrimaryKeyList, fileInfoTable,
                    saveFillInTheDataDTO.getFileTableDTOList(), baseData.getMode(), baseData.getUserName(),
                    saveFillInTheDataDTO.getTokenId(), baseData.getFiledPrimaryKeyData(), baseData.getUserInfoDTO().getUserId(),
                    (Map) result.getObj(), lzdcSysDbidAndDataMap, saveFillInTheDataDTO.getDirPlatCode(),
                    saveFillInTheDataDTO.getDataResourceCategory(), baseData.getMetadataDirectoryPO(),
                    saveFillInTheDataDTO.getMasterTable().getEntityId(), saveFillInTheDataDTO.getId(),
                    saveFillInTheDataDTO.getSourceType(), baseData.getUserInfoDTO(), saveFillInTheDataDTO.getMasterTable().getDeleteFileIdList());
            if (result.getCode() != 0) return result;
        }
        //子表数据及文件信息数据入库
        result = saveFillInTheDataForChildTable(saveFillInTheDataDTO, baseData, childPrimaryKeyList, lzdcSysDbidAndDataMap, result);
        if (result.getCode() != 0) return result;
        // 异步删除ftp文件
        AsyncExecuteUtil.submit(()->deleteFtpByUserId(saveFillInTheDataDTO.getTokenId()));
        return ResultEntity.successMessage(true);
    }

    // 子表保存数据和文件信息数据
    private ResultEntity saveFillInTheDataForChildTable(SaveFillInTheDataDTO saveFillInTheDataDTO, SaveFillInTheDataBaseVO baseData,
                                                        List<List<String>> childPrimaryKeyList, Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap,
                                                        ResultEntity result) {
        // 添加子表数据
        for (int i = 0; i < saveFillInTheDataDTO.getChildTable().size(); i++) {
            // One DTO per child table, reused for each of its rows.
            InsertTableDataDTO insertTableDataDTO = new InsertTableDataDTO();
            this.assembleInsertTableDataDTO(insertTableDataDTO,
                    saveFillInTheDataDTO.getChildTable().get(i).getDataSourceId(),
                    saveFillInTheDataDTO.getChildTable().get(i).getEntityId(),
                    saveFillInTheDataDTO.getChildTable().get(i).getTableName());
            List<ChildDataDTO> tableDataList = saveFillInTheDataDTO.getChildTable().get(i).getTableDataList();
            //组装信息项类型
            insertTableDataDTO.setInformationItemList(getInformationItemTypeByEntityId(
                    saveFillInTheDataDTO.getChildTable().get(i).getEntityId(), saveFillInTheDataDTO.getDirPlatCode(),
                    saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDataResourceCategory()));
            // Each child row is saved on its own. The shared insertTableDataDTO gets a one-element
            // data list per row.
            for (ChildDataDTO childDataDTO : tableDataList) {
                if (childDataDTO.getTableData() != null) {
                    List<Map<String, Object>> dataList = new LinkedList<>();
                    dataList.add(childDataDTO.getTableData());
                    insertTableDataDTO.setTableDataList(dataList);
                    // A null file list is passed here because child files are handled per row
                    // below.
                    result = saveData(insertTableDataDTO, baseData.getMode(), childPrimaryKeyList.get(i),
                            baseData.getUserName(), saveFillInTheDataDTO.getTokenId(), true,
                            saveFillInTheDataDTO.getChildTable().get(i).getChildReferenceFieldList(), saveFillInTheDataDTO.getId(),
                            saveFillInTheDataDTO.getDirPlatCode(), null, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getUserId());
                    if (result.getCode() != 0) return result;
                }
                // result.getObj() below comes from the latest successful save. That is this row's
                // save when it had table data, otherwise the previous row's or the master's.
                if (childDataDTO.getFileTableId() != null) {
                    // 查询动模存不存在
                    FileInfoTablePO childFileInfoTable = FileInfoManager.getFileTableById(childDataDTO.getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                    List<ResAndDataFileFieldDTO> childFileInfoFields = null;
                    if (childFileInfoTable != null) {
                        if (childFileInfoTable.getFileTableId() != null) {
                            // 查询子表的文件字段
                            childFileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(childFileInfoTable.getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                        }
                    }
                    Map<String, Object> addFiledPrimaryKey = this.addFiledPrimaryKey(insertTableDataDTO, saveFillInTheDataDTO.getDirPlatCode(),
                            saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDataResourceCategory());
                    ResAndDataDirectoryDTO childResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(saveFillInTheDataDTO.getChildTable().get(i).getDirectoryId(),
                            saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                    //添加文件信息
                    ResultEntity conductFileTable = conductFileTable(childFileInfoFields, childPrimaryKeyList.get(i), childFileInfoTable,
                            childDataDTO.getFileTableDTOList(), baseData.getMode(), baseData.getUserName(),
                            saveFillInTheDataDTO.getTokenId(), addFiledPrimaryKey, baseData.getUserInfoDTO().getUserId(),
                            (Map) result.getObj(), lzdcSysDbidAndDataMap,
                            saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(),
                            childResAndDataDirectoryDTO, insertTableDataDTO.getEntityId(),
                            saveFillInTheDataDTO.getId(), saveFillInTheDataDTO.getSourceType(), baseData.getUserInfoDTO(),
                            saveFillInTheDataDTO.getChildTable().get(i).getDeleteFileIdList());
                    if (conductFileTable.getCode() != 0) return conductFileTable;
                }
            }
        }
        return result;
    }

    /**
     * 组装 InsertTableDataDTO 的数据
     *
     * @param insertTableDataDTO 待组装的对象
     * @param dataSourceId 数据源id
     * @param entityId     实体id
     * @param tableName    表名
     */
    private void assembleInsertTableDataDTO(InsertTableDataDTO insertTableDataDTO,
                                            Long dataSourceId, Long entityId, String tableName) {
        insertTableDataDTO.setDataSourceId(dataSourceId);
        insertTableDataDTO.setEntityId(entityId);
        insertTableDataDTO.setTableName(tableName);
    }

    /**
     * 根据文件表信息获取文件表的字段名称
     *
     * @param fileInfoTable 文件表
     * @param platCode 平台编码
     */
    private List<String> getFileTablePKFieldList(FileInfoTablePO fileInfoTable, String platCode) {
        // Returns an empty list, never null, when the table or its id is absent.
        List<String> fileInfoFieldNames = new ArrayList<>();
        List<FileInfoFieldPO> fileInfoFields = null;
        if (fileInfoTable != null) {
            if (fileInfoTable.getFileTableId() != null) {
                fileInfoFields = ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId());
                fileInfoFieldNames = fileInfoFields.stream().map(FileInfoFieldPO::getFieldName).collect(Collectors.toList());
            }
        }
        return fileInfoFieldNames;
    }
}
