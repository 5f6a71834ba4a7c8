/*
 * Lists and reorders the fields of metadata entities and of file info tables for the platform code
 * "Collection", which getDefaultCode returns and which picks the file DAOs from ServiceUtil.
 * Metadata reads first check that the entity exists through MetadataManager, then fetch item rows
 * from the IInfoItem manager for platCode and convert each row map into a VO. File field listing
 * asks the file field DAO for fields that are not system fields, optionally narrowed by a WHERE
 * fragment built by the injected IQuery. File reordering numbers the given fields after the system
 * fields. Failures come back as ResultEntity error messages.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemsDTO;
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CollectionInfoItemImpl extends InfoItemManager{

    /**
     * Used only by getFileInfoItemList, to turn the request's query model into a MySQL WHERE
     * fragment.
     */
    @Autowired
    private IQuery query;

    /**
     * The file DAO lookups and the standard-client call below pass this key to select the
     * implementation for this platform.
     */
    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    @Override
    public ResultEntity<Boolean> batchEditDataItem(BatchEditDataItemsDTO batchEditDataItemsDTO, String tokenId) {
        return null;
    }

    /**
     * Saves the id list through MetadataManager.saveFieldData under the column
     * lzdc_sys_serial_number. With an empty entity id nothing is checked and the call succeeds
     * with false. With an entity id, the not-found error is returned for an unknown entity, for an
     * empty id list, or for a save result whose code is not DCConst.FALSE.
     */
    @Override
    public ResultEntity<Boolean> dragMetadataInfoItem(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        ResAndDataEntityDTO metadataEntityPO = null;
        Boolean flag = false;
        if(!StringUtils.isEmpty(dataInfoItemDTO.getEntityId())) {
            metadataEntityPO = MetadataManager.selectEntityByEntityId(dataInfoItemDTO.getEntityId(), dataInfoItemDTO.getIsResources(), platCode, tokenId);
            if (metadataEntityPO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
            EntityItemInfoSearchDTO searchDTO = new EntityItemInfoSearchDTO();
            searchDTO.setEntityId(dataInfoItemDTO.getEntityId());
            searchDTO.setPlatCode(platCode);
            List<Long> ids = dataInfoItemDTO.getIds();
            if(CollectionUtils.isNotEmpty(ids)) {
                ResultEntity<List<MetadataFieldWithElementVO>> saveFieldsRet = MetadataManager.saveFieldData(metadataEntityPO,tokenId,platCode,null,"lzdc_sys_serial_number",ids, dataInfoItemDTO.getIsResources());
                flag = saveFieldsRet.getCode().equals(DCConst.FALSE);
            }
            if(!flag){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
        }
        return ResultEntity.successMessage(flag);
    }

    /**
     * Returns a metadata entity's info items as VOs. An empty entity id gives a successful empty
     * list, and an unknown entity gives the not-found error. The items come from the IInfoItem
     * manager found for platCode, not for getDefaultCode.
     */
    @Override
    public ResultEntity<List<MetadataFieldVO>> getInfoItemList(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        List<MetadataFieldVO> metadataFieldVOList = new ArrayList<>();
        if(!StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())) {
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), platCode, tokenId);
            if(metadataEntityPO==null){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
            IInfoItem infoItem = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class);

            ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = infoItem.getInfoItems(entityItemInfoSearchDTO);
            // A null at any of these levels gives the empty list rather than an error, and null
            // rows inside the data are skipped.
            if(metadataItemAndValueVOResultEntity!=null && metadataItemAndValueVOResultEntity.getObj()!=null && metadataItemAndValueVOResultEntity.getObj().getData()!=null){
                for (int i = 0; i < metadataItemAndValueVOResultEntity.getObj().getData().size(); i++) {
                    Map<String, Object> metadataField = metadataItemAndValueVOResultEntity.getObj().getData().get(i);
                    if(metadataField!=null){
                        // Converts the row map with the inherited metadataField helper, then
                        // copies properties whose names match onto the VO.
                        MetadataEntityInfoItemPO metadataEntityInfoItemPO =this.metadataField.metadataFieldToInfoItem(metadataField);
                        MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                        BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataFieldVO);
                        metadataFieldVOList.add(metadataFieldVO);
                    }
                }
            }
        }
        return  ResultEntity.successMessage(metadataFieldVOList);
    }

    /**
     * Returns a file table's fields that are not system fields, optionally narrowed by the
     * request's query model. The result object is null, not an empty list, when no field matches.
     */
    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileInfoItemList(GetFileInfoFieldListDTO getFileInfoFieldListDTO,
                                                                   String platCode,
                                                                   String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);

        List<Long> notInFieldId = new ArrayList<>();
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        String whereSql = null;
        //非系统字段
        List<FileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), null);
        // The first read passes a null where clause and is used only to collect the ids of fields
        // whose isSystem equals DCConst.TRUE.
        for (FileInfoFieldPO fileInfoFieldPO : allFileInfoFieldList) {
            if(DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())){
                notInFieldId.add(fileInfoFieldPO.getFieldId());
            }
        }
        // Joins the system ids with commas and no trailing comma, for example ids 3 and 7 give
        // "3,7".
        StringBuilder notInFieldIdStr = new StringBuilder();
        for(int i = 0; i < notInFieldId.size(); i++) {
            Long fieldId = notInFieldId.get(i);
            if (i == notInFieldId.size() - 1) {
                notInFieldIdStr.append(fieldId);
            } else {
                notInFieldIdStr.append(fieldId).append(",");
            }
        }

        // With system ids the fragment becomes "and fieldid not in (3,7)". With none it uses a
        // list holding one empty string, because an empty "not in ()" is a MySQL syntax error.
        if(!StringUtils.isEmpty(notInFieldIdStr.toString())){
            whereSql = "and fieldid not in ("+notInFieldIdStr+")";
        }else{
            whereSql = "and fieldid not in ('')";
        }

        if (queryModel != null) {
            boolean isEscapeStr = true;
            // Escaping is turned on, and the cast expects the result's obj to be a String.
            String filterSql = (String) this.query.getWhereSqlStr(queryModel, "mysql",true,isEscapeStr).getObj();
            if (!StringUtil.isEmpty(filterSql)) {
                // The " and " joiner is added only when the model has a filter model. Otherwise
                // the string is appended as returned.
                if (queryModel.getFilterModel() != null) {
                    filterSql = " and " + filterSql;
                }
            }
            if(whereSql!= null) {
                whereSql += filterSql;
            }else{
                whereSql = filterSql;
            }
            // Renames any backquoted fieldCode column in the combined fragment to field_code
            // before the SQL reaches the DAO.
            whereSql = whereSql.replaceAll("`fieldCode`","`field_code`");
        }
        // The second read applies the system-field exclusion and any filter.
        List<FileInfoFieldPO> fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(),whereSql);
        List<FileInfoFieldVO> fileInfoFieldVOS = null;

        if(CollectionUtils.isNotEmpty(fileInfoFieldList)){
            fileInfoFieldVOS = fileInfoFieldList.stream().map(fileInfoFieldPO -> {
                FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
                BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);
                return fileInfoFieldVO;
            }).collect(Collectors.toList());
        }
        return ResultEntity.successMessage(fileInfoFieldVOS);
    }

    /**
     * Renumbers file fields in the order of the given ids, placing them after the table's system
     * fields. A missing table, or one whose isDelete equals DCConst.TRUE, gives an error.
     * Otherwise the call succeeds, with true only if every id was found and updated.
     */
    @Override
    public ResultEntity<Boolean> dragFileInfoItem(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        Integer flag = 0;
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(dataInfoItemDTO.getEntityId());
        if (fileInfoTablePO==null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }
        List<Long> ids = dataInfoItemDTO.getIds();
        // The table's system-field count is the base of the new numbering.
        Integer systemFieldCount = fileInfoFieldDao.selectSystemFieldCountById(dataInfoItemDTO.getEntityId());

        if(CollectionUtils.isNotEmpty(ids)) {
            for (int i = 0; i < ids.size(); i++) {
                FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(ids.get(i));
                // A missing id marks failure but is skipped before the counter moves, so it takes
                // no order slot. For example, with 2 system fields and ids [10, 99, 11] where 99
                // is missing, field 10 gets order 3 and field 11 gets order 4.
                if (fileInfoFieldPO == null) {
                    flag = -1;
                    continue;
                }
                // new order starts after the system fields
                fileInfoFieldPO.setFieldOrder(++systemFieldCount);
                // A failed update has still used its order number, so later fields keep their
                // positions after it.
                if (fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO) <= 0) {
                    flag = -1;
                }
            }
        }
        return ResultEntity.successMessage(flag>=0);
    }

    /**
     * Fetches one field with its element through the inherited dataStandardClient for this
     * platform code, converts the list to info-item POs and returns the first entry.
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes){
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List<MetadataFieldWithElementVO>) dataStandardClient.getFieldWithElementByIds(ids, isRes, this.getDefaultCode(), tokenId).getObj();
        MetadataEntityInfoItemPO metadataEntityInfoItem = (MetadataEntityInfoItemPO)metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        return metadataEntityInfoItem;
    }

    @Override
    public ResultEntity getDataFieldMetadataVersions(QueryModelDTO queryModelDTO, String platCode, String tokenId) {
        return null;
    }
}
