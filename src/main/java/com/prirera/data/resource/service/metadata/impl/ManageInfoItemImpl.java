/*
 * Implements info-item operations for the "Manage" platform code: batch-editing the data items
 * bound to metadata info items, reordering entity fields and file fields after a drag, and listing
 * file fields and entity info items. Methods resolve their DAO or manager through ServiceUtil,
 * keyed by getDefaultCode() or by the caller's platCode. Batch edits call the inherited
 * dataStandardClient to create or update the data item, then write the resulting data item id back
 * onto the info item row. Failures come back as ResultEntity error codes from StatusCodeEnum, not
 * as exceptions.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemsDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameIsRepeatDTO;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service for the "Manage" code; the inherited dataStandardClient and metadataField fields
 * do the remote data item calls and the map-to-PO conversion.
 */
@Service
public class ManageInfoItemImpl extends InfoItemManager {
    /**
     * Builds the SQL filter text from a DCQueryModelDTO in getFileInfoItemList.
     */
    @Autowired
    private IQuery query;
    /**
     * The code passed to every ServiceUtil DAO lookup and to every dataStandardClient call here,
     * so this class works on Manage storage.
     */
    @Override
    public String getDefaultCode() {
        return "Manage";
    }

    @Override
    public ResultEntity<Boolean> batchEditDataItem(BatchEditDataItemsDTO batchEditDataItemsDTO,String tokenId) {
        // Two passes over the batch: the first only validates, so a duplicate name or a failed
        // MySQL check returns before any item is written.
        List<BatchEditDataItemDTO> batchEditDataItemDTOList = batchEditDataItemsDTO.getBatchEditDataItemDTOList();
        for (BatchEditDataItemDTO  batchEditDataItemDTO:batchEditDataItemDTOList ) {
            MetadataEntityInfoItemPO infoItem = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getItemInfoById(batchEditDataItemDTO.getInfoItemId());
            // Items whose info item id finds no row are skipped here and again in the second pass,
            // so they are neither checked nor updated.
            if (infoItem == null) continue;
            boolean isRepeat = checkDataItemNameIsRepeat(batchEditDataItemDTO.getIsReference(), infoItem, tokenId, batchEditDataItemDTO.getDataItemId(), batchEditDataItemDTO.getDataItemName(), batchEditDataItemDTO.getDataItemType());
            if (isRepeat){
                // The message quotes the offending physical field name; the loop stops at the
                // first duplicate.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_PHYSICAL_FIELD_REPEAT.getCode(),"该数据元类型下已经存在物理字段名称为【"+batchEditDataItemDTO.getDataItemName()+"】的数据元");
            }
            ResultEntity result = checkExistMySql(batchEditDataItemDTO.getDataItemName(), infoItem.getEntityId(), tokenId, batchEditDataItemsDTO.getIsRes());
            // Any non-zero code from checkExistMySql is returned unchanged to the caller.
            if (result.getCode().intValue()!=0) return result;
        }
        for (BatchEditDataItemDTO batchEditDataItemDTO : batchEditDataItemDTOList) {
            // A missing data item type becomes "0", which the branches below treat as the case
            // that may borrow a referenced item and fall back to the info item name.
            if (batchEditDataItemDTO.getDataItemType()==null){
                batchEditDataItemDTO.setDataItemType("0");
            }
            List<CheckDataItemNameIsRepeatDTO> dataItemNameList = new ArrayList<>();
            CheckDataItemNameIsRepeatDTO checkDataItemNameIsRepeatDTO=new CheckDataItemNameIsRepeatDTO();
            checkDataItemNameIsRepeatDTO.setIsReference(batchEditDataItemDTO.getIsReference());
            checkDataItemNameIsRepeatDTO.setDataItemName(batchEditDataItemDTO.getDataItemName());
            dataItemNameList.add(checkDataItemNameIsRepeatDTO);
            // The info item is read again instead of reused from the first pass, so this pass
            // edits the current row.
            MetadataEntityInfoItemPO infoItem = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getItemInfoById(batchEditDataItemDTO.getInfoItemId());
            if (infoItem == null) continue;
            metadataEntityDataItemCount(batchEditDataItemDTO.getIsReference(), infoItem, tokenId, batchEditDataItemDTO.getDataItemId(), batchEditDataItemsDTO.getIsRes());
            // A missing scale defaults to DCConst.FALSE before it is copied into the data item.
            if (batchEditDataItemDTO.getDataScale() == null) {
                batchEditDataItemDTO.setDataScale(DCConst.FALSE);
            }
            if (infoItem!=null){
                // The info item already links a data item: fetch it, overwrite name, length,
                // scale, type and item type from the batch entry, and save it without
                // verification. If the fetch returns null, nothing is sent and the link is
                // unchanged.
                if (infoItem.getDataItemId()!=null){
                    MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
                    MetadataEntityDataItemDTO metadataEntityInfoItemDTO=new MetadataEntityDataItemDTO();
                    if (metadataEntityDataItemVO != null) {
                        metadataEntityDataItemVO.setDataItemName(batchEditDataItemDTO.getDataItemName());
                        metadataEntityDataItemVO.setDataLength(batchEditDataItemDTO.getDataLength());
                        metadataEntityDataItemVO.setDataScale(batchEditDataItemDTO.getDataScale());
                        metadataEntityDataItemVO.setDataType(batchEditDataItemDTO.getDataType());
                        metadataEntityDataItemVO.setDataItemType(batchEditDataItemDTO.getDataItemType());
                        BeanUtils.copyProperties(metadataEntityDataItemVO,metadataEntityInfoItemDTO);
                        dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityInfoItemDTO,getDefaultCode(),tokenId);
                        infoItem.setDataItemId(metadataEntityDataItemVO.getDataItemId());
                    }
                }else {
                    // No linked data item yet, so a new one is built from the batch entry's own
                    // fields.
                    MetadataEntityDataItemDTO metadataEntityInfoItemDTO=new MetadataEntityDataItemDTO();
                    BeanUtils.copyProperties(batchEditDataItemDTO,metadataEntityInfoItemDTO);
                    // When the entry references a standard item and its type is "0", every
                    // property of that referenced item is copied over the batch values, replacing
                    // what the entry supplied.
                    if (batchEditDataItemDTO.getIsReference().equals(DCConst.TRUE)&&metadataEntityInfoItemDTO.getDataItemType().equals("0")){
                        MetadataEntityDataItemVO metadataEntityDataItemVO=dataStandardClient.getMetadataEntityDataItemById(batchEditDataItemDTO.getDataItemId(), getDefaultCode(), tokenId).getObj();
                        if (metadataEntityDataItemVO != null) {
                            BeanUtils.copyProperties(metadataEntityDataItemVO,metadataEntityInfoItemDTO);
                        }
                    }
                    // Switching from referencing to not referencing keeps the old item's
                    // dataItemCnName, description and dataItemCode on the new item.
                    if (infoItem.getIsReference().equals(DCConst.TRUE)&&batchEditDataItemDTO.getIsReference().equals(DCConst.FALSE)){
                        MetadataEntityDataItemVO oldMetadataEntityDataItemVO=dataStandardClient.getMetadataEntityDataItemById(batchEditDataItemDTO.getDataItemId(), getDefaultCode(), tokenId).getObj();
                        if (oldMetadataEntityDataItemVO != null) {
                            metadataEntityInfoItemDTO.setDataItemCnName(oldMetadataEntityDataItemVO.getDataItemCnName());
                            metadataEntityInfoItemDTO.setDescription(oldMetadataEntityDataItemVO.getDescription());
                            metadataEntityInfoItemDTO.setDataItemCode(oldMetadataEntityDataItemVO.getDataItemCode());
                        }
                    }
                    // With type "0" and still no dataItemCnName, the info item's name is used,
                    // e.g. info item "Owner" gives a data item named "Owner".
                    if ("0".equalsIgnoreCase(metadataEntityInfoItemDTO.getDataItemType())&&(metadataEntityInfoItemDTO.getDataItemCnName()==null||StringUtils.isEmpty(metadataEntityInfoItemDTO.getDataItemCnName()))){
                        metadataEntityInfoItemDTO.setDataItemCnName(infoItem.getInfoItemName());
                    }
                    // The created item's id becomes the info item's link, so the next edit of this
                    // row takes the update branch above.
                    MetadataEntityDataItemVO metadataEntityDataItemVO=dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityInfoItemDTO,getDefaultCode(),tokenId).getObj();
                    infoItem.setDataItemId(metadataEntityDataItemVO.getDataItemId());
            }
            }
            // Update time, primary-key flag and reference flag are stored on each processed info
            // item, even when no data item call was made.
            infoItem.setUpdateTime(new Date());
            infoItem.setIsPrimaryKey(batchEditDataItemDTO.getIsPrimaryKey());
            infoItem.setIsReference(batchEditDataItemDTO.getIsReference());
            ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).updateInfoItem(infoItem);
        }
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<Boolean> dragMetadataInfoItem(DragSortMetaDataInfoItemDTO dataInfoItemDTO,String platCode,String tokenId) {
        // Stays false unless the field save succeeds; a blank entity id skips all work and returns
        // success carrying false.
        Boolean flag=false;
        if (!StringUtils.isEmpty(dataInfoItemDTO.getEntityId())){
            // The result is used both as the entity existence check and as the entity passed to
            // saveFieldData.
            ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(dataInfoItemDTO.getEntityId(), dataInfoItemDTO.getIsResources(), platCode, tokenId);
            MetadataEntityPO metadataEntityPO =resAndDataEntityDTO;
            if (metadataEntityPO==null) return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            EntityItemInfoSearchDTO searchDTO=new EntityItemInfoSearchDTO();
            searchDTO.setEntityId(dataInfoItemDTO.getEntityId());
            searchDTO.setPlatCode(platCode);
            List<Long> ids = dataInfoItemDTO.getIds();
            if (CollectionUtils.isNotEmpty(ids)){
                // Hands the ids, in their dragged order, to saveFieldData along with the column
                // name lzdc_sys_serial_number and the resources flag.
                ResultEntity<List<MetadataFieldWithElementVO>> saveFieldsRet = MetadataManager.saveFieldData(resAndDataEntityDTO, tokenId,platCode,
                        null, "lzdc_sys_serial_number", ids, dataInfoItemDTO.getIsResources());
                // The save counts as successful only when its code equals DCConst.FALSE.
                flag= saveFieldsRet.getCode().equals(DCConst.FALSE);
            }
            // An empty id list also leaves flag false, so that case returns the entity-not-found
            // error too.
            if(!flag)return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
        }
        return ResultEntity.successMessage(flag);
    }

    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileInfoItemList(GetFileInfoFieldListDTO getFileInfoFieldListDTO,String platCode,String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        List<Long> notInFieldId = new ArrayList<>();
        DCQueryModelDTO queryModel =getFileInfoFieldListDTO.getQuery();

        // Collects ids of system fields from an unfiltered read, then excludes them from the
        // filtered read below.
        String whereSql = null;
        //查询出所有数据条目表中的物理字段Id
        List<FileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(),null);

        for (FileInfoFieldPO fileInfoFieldPO:allFileInfoFieldList ) {
            if(DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())){
                notInFieldId.add(fileInfoFieldPO.getFieldId());
            }
        }
        // Joins the ids with commas and no trailing separator, e.g. [3, 7] becomes "3,7".
        StringBuilder notInFieldIdStr = new StringBuilder();
        for(int i =0;i<notInFieldId.size();i++){
            Long fieldId = notInFieldId.get(i);
            if (i == notInFieldId.size()-1) notInFieldIdStr.append(fieldId);
            else {
                notInFieldIdStr.append(fieldId).append(",");
            }
        }
        //排除系统字段。
        if (!StringUtils.isEmpty(notInFieldIdStr.toString())){
            whereSql = "and fieldid not in ("+ notInFieldIdStr +")";
        }else {
            // With no system fields the clause still has a value, so the "and" filter appended
            // below has a condition before it.
            whereSql = "and fieldid not in ('')";
        }
        if(queryModel!=null){
            boolean isEscapeStr = true;
            // The filter is built for the MySQL dialect with string escaping on.
            String filterSql = query.getWhereSqlStr(queryModel,"mysql",true,isEscapeStr).getObj();
            // " and " is prepended only when the model has a filter and produced text, so an empty
            // filter adds nothing.
            if (!StringUtil.isEmpty(filterSql) && queryModel.getFilterModel() != null) {
                filterSql = " and " + filterSql;
            }
            if (whereSql!=null)
                whereSql = whereSql + filterSql;
            else whereSql = filterSql;
            // The query model names the column fieldCode, while the table column is field_code, so
            // the backticked name is rewritten.
            whereSql = whereSql.replaceAll("`fieldCode`", "`field_code`");
        }
        List<FileInfoFieldPO> fileInfoFieldList  = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(),whereSql);
        // Stays null when no rows match, so callers get a null list rather than an empty one.
        List<FileInfoFieldVO> fileInfoFieldVOS = null;
        if (CollectionUtils.isNotEmpty(fileInfoFieldList)){
            fileInfoFieldVOS = fileInfoFieldList.stream().map(fileInfoFieldPO -> {
                FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
                BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);
                return fileInfoFieldVO;
            }).collect(Collectors.toList());
        }
        return ResultEntity.successMessage(fileInfoFieldVOS);
    }

    @Override
    public ResultEntity<Boolean> dragFileInfoItem(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        // Set to -1 by any failed row update; the result reports success only while it stays 0.
        Integer flag=0;
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO=fileInfoTableDao.selectFileInfoTable(dataInfoItemDTO.getEntityId());
        // A missing or soft-deleted file table stops the reorder before any field is touched.
        if(fileInfoTablePO==null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())){
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }
        List<Long> ids = dataInfoItemDTO.getIds();
        //查找出现有的排序
        Integer systemFieldCount = fileInfoFieldDao.selectSystemFieldCountById(dataInfoItemDTO.getEntityId());
        if (CollectionUtils.isNotEmpty(ids)) {
            for (int i = 0; i < ids.size(); i++) {
                FileInfoFieldPO fileInfoFieldPO = new FileInfoFieldPO();
                fileInfoFieldPO.setFieldId(ids.get(i));
                // Pre-increment numbering: with 3 system fields and ids [a, b], a gets order 4 and
                // b gets order 5.
                fileInfoFieldPO.setFieldOrder(systemFieldCount += 1);
                // A failed update does not stop the loop, and earlier successful updates are kept.
                if (fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO) <= 0) {
                    flag = -1;
                }
            }
        }
        return ResultEntity.successMessage(flag>=0);
    }

    @Override
    public ResultEntity<List<MetadataFieldVO>> getInfoItemList(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        List<MetadataFieldVO> metadataFieldVOList=new ArrayList<>();
        // A blank entity id returns success with an empty list.
        if (!StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())){
            // Confirms the entity exists before listing; a null result returns the
            // entity-not-found error.
            MetadataEntityPO metadataEntityPO =MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), platCode, tokenId);
            if (metadataEntityPO==null) return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            // Items are read through the info item manager for the caller's platCode, not this
            // class's default code.
            ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
            // Guards each level of the result, so a null result, object or data list yields an
            // empty list.
            if (metadataItemAndValueVOResultEntity!=null&&metadataItemAndValueVOResultEntity.getObj()!=null&&metadataItemAndValueVOResultEntity.getObj().getData()!=null){
                for (int i=0;i<metadataItemAndValueVOResultEntity.getObj().getData().size();i++) {
                    Map<String, Object> infoItem =metadataItemAndValueVOResultEntity.getObj().getData().get(i);
                    if (infoItem!=null){
                        // Each row map is converted to an info item PO and then copied property by
                        // property into a MetadataFieldVO; null rows are skipped.
                        MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataField.metadataFieldToInfoItem(infoItem);
                        MetadataFieldVO metadataFieldVO=new MetadataFieldVO();
                        BeanUtils.copyProperties(metadataEntityInfoItemPO,metadataFieldVO);
                        metadataFieldVOList.add(metadataFieldVO);
                    }
                }
            }
        }
        return ResultEntity.successMessage(metadataFieldVOList);
    }

    private String batchCheckBindEntity(List<BatchEditDataItemDTO> batchEditDataItemDTOList, Long entityId, String tokenId, Integer isRes) {
        for (int i = 0; i < batchEditDataItemDTOList.size() - 1; i++) {
            for (int j = batchEditDataItemDTOList.size() - 1; j > i; j--) {
                if (batchEditDataItemDTOList.get(j).getDataItemId().equals(batchEditDataItemDTOList.get(i).getDataItemId())) {
                    return batchEditDataItemDTOList.get(j).getDataItemName();
                }
            }
        }

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemlist =
                ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class).getEntityInfoItemsByEntityId(entityId,getDefaultCode(),isRes,tokenId);
        metadataEntityInfoItemlist = metadataEntityInfoItemlist.stream().filter(s -> DCConst.TRUE.equals(s.getInfoItemStatus())).collect(Collectors.toList());
        for (BatchEditDataItemDTO batchEditDataItemDTO : batchEditDataItemDTOList) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemlist) {
                if (metadataEntityInfoItemPO.getDataItemId()!=null&&metadataEntityInfoItemPO.getDataItemId().equals(batchEditDataItemDTO.getDataItemId())) {
                    return batchEditDataItemDTO.getDataItemName();
                }
            }
        }
        return "";
    }

    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes) {
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds(ids,isRes, getDefaultCode(), tokenId).getObj();
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        return metadataEntityInfoItem;
    }

    @Override
    public ResultEntity getDataFieldMetadataVersions(QueryModelDTO queryModelDTO, String platCode, String tokenId) {
        return null;
    }
}
