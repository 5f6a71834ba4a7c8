/*
 * Keeps per-field masking rules in two places and in step: the database, through the DAO, and a
 * shared in-memory map held by DesensitizeUtil and keyed by table id. Saving or cancelling a rule
 * first writes or deletes the row, then adds or removes the matching rule in that map. At startup
 * the whole map is rebuilt from the stored rows. Rules carry the field's name, found from the
 * platform code by trying metadata items, file fields and the remote apply service in turn. Map
 * updates copy the table's list and put the copy back under the instance lock, so a list already
 * in the map is never changed in place.
 */
package com.prirera.data.resource.service.desensitize.impl;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.vo.desensitse.DesensitseRule;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.dao.desensitize.IDataDesensitizeDao;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.entity.po.desensitize.DataDesensitizePO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.DesensitizeUtil;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class DataDesensitizeServiceImpl implements IDataDesensitizeService {

    @Autowired
    IDataDesensitizeDao iDataDesensitizeDao;
    /**
     * Remote client that gives the last sources for field names when neither local metadata nor
     * file fields know the table.
     */
    @Autowired
    DataApplyClient dataApplyClient;

    @Override
    public ResultEntity<List<DataDesensitizeVO>> getDesensitizeList(Long entityId) {
        // initDesensitizeRuleMap passes null here; which rows come back then is decided by the DAO
        // query.
        List<DataDesensitizePO> desensitizePOList = iDataDesensitizeDao.getDataDesensitize(entityId);
        if (CollectionUtils.isEmpty(desensitizePOList)) {
            // No rows gives a successful result with an empty list rather than null, so callers
            // can iterate it directly.
            return ResultEntity.successMessage(new ArrayList<>());
        }
        List<DataDesensitizeVO> ldv = desensitizePOList.stream().map(data -> {
            DataDesensitizeVO dataDesensitizeVO = new DataDesensitizeVO();
            // State is set before copyProperties, so a property named state on the row would
            // overwrite the 1; otherwise every listed rule reads as active.
            dataDesensitizeVO.setState(1);
            BeanUtils.copyProperties(data, dataDesensitizeVO);
            // Ids are also given as text; String.valueOf on a null id yields the text "null"
            // rather than failing.
            dataDesensitizeVO.setIdStr(String.valueOf(data.getId()));
            dataDesensitizeVO.setFieldIdStr(String.valueOf(data.getFieldId()));
            dataDesensitizeVO.setTableIdStr(String.valueOf(data.getTableId()));
            return dataDesensitizeVO;
        }).collect(Collectors.toList());

        return ResultEntity.successMessage(ldv);
    }

    /**
     * Dispatches on state: 1 stores a new row and adds the rule to the in-memory map, 0 deletes
     * the row and drops the field's rules from the map, and any other value changes nothing. The
     * given VO is returned in every case.
     */
    @Override
    public ResultEntity<DataDesensitizeVO> saveOrCancelDataDesensitize(DataDesensitizeVO dataDesensitizeVO, String token) {
        //1 - 选中脱敏
        if (dataDesensitizeVO.getState() == 1) {
            DataDesensitizePO dataDesensitizePO = new DataDesensitizePO();
            BeanUtils.copyProperties(dataDesensitizeVO, dataDesensitizePO);
            // A fresh id is generated on every save, so saving the same field twice gives two rows
            // and two rules in the map.
            dataDesensitizePO.setId(WorkerId.getNextId(Long.class));
            dataDesensitizePO.setCreateTime(new Date());
            dataDesensitizePO.setUpdateTime(new Date());
            // The token must resolve to a user, whose user and organization ids are recorded on
            // the row.
            UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(token);
            dataDesensitizePO.setUserIdRecord(userInfo.getUserId());
            dataDesensitizePO.setOrgIdRecord(userInfo.getOrganizationId());
            dataDesensitizePO.setIsDelete(DCConst.FALSE);
            // The row is written before the map is updated; if the name lookup fails afterwards,
            // the rule still enters the map with a null name, because makeFiledName logs errors
            // instead of throwing.
            iDataDesensitizeDao.saveDataDesensitize(dataDesensitizePO);
            //创建脱敏规则
            makeDesensitiseList(dataDesensitizeVO, dataDesensitizeVO.getIsResources(), token);
            //0 - 取消脱敏
        } else if (dataDesensitizeVO.getState() == 0) {
            DataDesensitizePO dataDesensitizePO = new DataDesensitizePO();
            BeanUtils.copyProperties(dataDesensitizeVO, dataDesensitizePO);
            iDataDesensitizeDao.deleteDataDesensitizeById(dataDesensitizePO);
            // Removal from the map matches on field id within the VO's table, apart from whatever
            // the DAO deleted.
            removeElementDesensitize(dataDesensitizeVO,token);
        }
        return ResultEntity.successMessage(dataDesensitizeVO);
    }

    /**
     * Builds a save request for one metadata item with the default mask and table type 0, then
     * runs the save branch of the overload above; the input item is returned as is.
     */
    @Override
    public ResultEntity<MetadataEntityInfoItemPO> saveOrCancelDataDesensitize(MetadataEntityInfoItemPO metadataEntityInfoItemPO,
                                                                              String platCode, Integer recourceId, String userToken) {
        //构建属性脱敏对象
        DataDesensitizeVO dataDesensitizeVO = buildDesensitization(metadataEntityInfoItemPO, platCode, 0);
        saveOrCancelDataDesensitize(dataDesensitizeVO, userToken);
        return ResultEntity.successMessage(metadataEntityInfoItemPO);
    }

    /**
     * The built VO always has state 1, so handing it on always takes the save branch; platCode
     * becomes its numeric code through getPlatCode.
     */
    private DataDesensitizeVO buildDesensitization(MetadataEntityInfoItemPO metadataEntityInfoItemPO, String platCode,Integer tableType) {
        DataDesensitizeVO dataDesensitize = new DataDesensitizeVO();
        dataDesensitize.setTableId(metadataEntityInfoItemPO.getEntityId());
        dataDesensitize.setFieldId(metadataEntityInfoItemPO.getInfoItemId());
        dataDesensitize.setCoverValue("******");
        dataDesensitize.setCoverLength(-1);
        dataDesensitize.setOffset(0);
        dataDesensitize.setOffsetDirection(0);
        Integer code = getPlatCode(platCode);
        dataDesensitize.setPlatCode(code);
        dataDesensitize.setTableType(tableType);
        dataDesensitize.setType(1L);
        dataDesensitize.setState(1);
        return dataDesensitize;

    }

    /**
     * Maps a platform name to the code that getFiledName switches back on: Collection 0, Manage 1,
     * Apply 2, Standard 3. Unknown names and null fall through to 0, the same as Collection;
     * equals is called on the literal, so null does not throw.
     */
    private Integer getPlatCode(String platCode) {
        if ("Collection".equals(platCode)) {
            return 0;
        } else if ("Manage".equals(platCode)) {
            return 1;
        } else if ("Apply".equals(platCode)) {
            return 2;
        } else if ("Standard".equals(platCode)) {
            return 3;
        }
        return 0;
    }

    /**
     * 取消脱敏时
     * 删除对应
     * @param dataDesensitizeVO
     * @param token
     */
    private synchronized void removeElementDesensitize( DataDesensitizeVO dataDesensitizeVO ,String token){
        // A null VO is ignored; otherwise the VO's table id selects the list to filter.
        if(!ObjectUtils.isEmpty(dataDesensitizeVO)){
            Integer isResources = dataDesensitizeVO.getIsResources();
            DesensitseRule desensitseRule = new DesensitseRule();
            BeanUtils.copyProperties(dataDesensitizeVO,desensitseRule);
            // The name is looked up as on save, which may call remote services, but it is only set
            // on this temporary rule and plays no part in matching.
            String filedName = getFiledName(desensitseRule.getPlatCode(), desensitseRule.getTableId(), desensitseRule.getFieldId(), dataDesensitizeVO.getTableType(), isResources, token);
            desensitseRule.setFileldName(filedName);
            List<DesensitseRule> desensitseRuleList = DesensitizeUtil.getDesensitizeMap().get(desensitseRule.getTableId());
            if(!CollectionUtils.isEmpty(desensitseRuleList)){
                // Filtering works on a copy, so the list currently held in the map is never
                // modified in place; the filtered copy replaces it below.
                desensitseRuleList = new ArrayList<>(desensitseRuleList);
                Iterator<DesensitseRule> it = desensitseRuleList.iterator();
                while (it.hasNext()){
                    DesensitseRule rule = it.next();
                    // Ids are compared by their full long value. Every rule for that field is
                    // removed, not just the first.
                    if(dataDesensitizeVO.getFieldId().longValue()==rule.getFieldId().longValue()){
                        it.remove();
                    }
                }
            }
            // Runs even when the table had no rules and writes back what was looked up; a table
            // whose last rule is removed keeps its key with an empty list.
            DesensitizeUtil.getDesensitizeMap().put(desensitseRule.getTableId(), desensitseRuleList);
        }
    }

    /**
     * Used only at startup. It resolves each field name with the default token "0" and
     * isResources (the data category, as the stored rows do not keep it), and groups the rules by table id.
     */
    private HashMap<Long, List<DesensitseRule>> makeDesensitiseList(ResultEntity<List<DataDesensitizeVO>> resultEntity,
                                                                    Integer isResources,String tokenId){
        // A null or empty list leaves the returned map empty rather than null.
        List<DataDesensitizeVO> desensitizeVOList = resultEntity.getObj();
        HashMap<Long,List<DesensitseRule>> desensitseRuleMap = new HashMap<>();

        if(!CollectionUtils.isEmpty(desensitizeVOList)){
            List<DesensitseRule> desensitseRules = desensitizeVOList.stream().map(dataDesensitizeVO -> {
                DesensitseRule desensitseRule = new DesensitseRule();
                BeanUtils.copyProperties(dataDesensitizeVO, desensitseRule);
                // Missing ids get the placeholder from getDefaultId, because groupingBy throws
                // NullPointerException on a null key; all such rules end up in one group under
                // that id.
                if(ObjectUtils.isEmpty(desensitseRule.getTableId())){
                    desensitseRule.setTableId(getDefaultId());
                }
                if(ObjectUtils.isEmpty(desensitseRule.getFieldId())){
                    desensitseRule.setFieldId(getDefaultId());
                }
                // Each stored rule triggers its own name lookup, possibly remote, and a failed
                // lookup leaves the name null.
                String filedName = getFiledName(desensitseRule.getPlatCode(), desensitseRule.getTableId(), desensitseRule.getFieldId(), dataDesensitizeVO.getTableType(), isResources, tokenId);
                desensitseRule.setFileldName(filedName);
                return desensitseRule;
            }).collect(Collectors.toList());
            // Groups rules into lists per table id; for example rules for fields 5 and 6 of table
            // 10 become one entry, 10 mapped to both rules.
            desensitseRuleMap = (HashMap)desensitseRules.stream().collect(Collectors.groupingBy(DesensitseRule::getTableId));
        }
        return desensitseRuleMap;

    }

    /**
     * Shared placeholder id for rules stored without a table or field id.
     */
    private Long getDefaultId() {
        return 1000000000L;
    }
    /**
     * Adds one rule to the shared map. Being synchronized on this service, like
     * removeElementDesensitize, a read-copy-put here cannot interleave with another add or remove
     * through this bean and lose its change. A null VO is ignored.
     */
    private synchronized void makeDesensitiseList(DataDesensitizeVO dataDesensitizeVO ,Integer isResources,String tokenId){
      if(! ObjectUtils.isEmpty( dataDesensitizeVO )){
          DesensitseRule desensitseRule = new DesensitseRule();
          BeanUtils.copyProperties(dataDesensitizeVO,desensitseRule);
          // A name already on the VO is kept; the lookup runs only when it is null or empty.
          if(ObjectUtils.isEmpty(dataDesensitizeVO.getFileldName())){
              desensitseRule.setFileldName(getFiledName(desensitseRule.getPlatCode(),desensitseRule.getTableId(),desensitseRule.getFieldId(),dataDesensitizeVO.getTableType(),isResources,tokenId));
          }
          List<DesensitseRule> desensitseRuleList = DesensitizeUtil.getDesensitizeMap().get(desensitseRule.getTableId());
          // A new list is built every time, so lists already taken from the map stay unchanged. No
          // check is made for an existing rule on the same field, so duplicates build up until a
          // cancel removes them all.
          desensitseRuleList = CollectionUtils.isEmpty(desensitseRuleList) ? new ArrayList<>() : new ArrayList<>(desensitseRuleList);
          desensitseRuleList.add(desensitseRule);
          DesensitizeUtil.getDesensitizeMap().put(desensitseRule.getTableId(),desensitseRuleList);
          // Logs the whole map after every add, so the line grows with the number of rules.
          LogHelper.info(DesensitizeUtil.getDesensitizeMap().toString());
      }
    }

    @Override
    public void initDesensitizeRuleMap() {
        // Loads rows through getDesensitizeList(null), builds rules with category DATA and token
        // "0", and replaces the shared map as a whole, dropping any rules added to it before this
        // call.
        DesensitizeUtil.setDesensitizeMap(makeDesensitiseList(getDesensitizeList(null),DCConst.DataResourceCategory.DATA,"0"));
    }

    /**
     * Turns the numeric platform code back into its name and finds the field name. Codes other
     * than 0 to 3 give null, and a null code throws NullPointerException when the switch unboxes
     * it, outside makeFiledName's catch.
     */
    public String getFiledName (Integer platCode,Long tableId,Long filedId,Integer tableType, Integer isResources, String tokenId){
        String filedName = null;
        switch (platCode){
            case 0:
                filedName = makeFiledName ("Collection",tableId,filedId, tableType,isResources,tokenId);
                break;
            case 1:
                filedName = makeFiledName("Manage",tableId,filedId, tableType,isResources,tokenId);
                break;
            case 2:
                filedName = makeFiledName("Apply",tableId,filedId, tableType,isResources,tokenId);
                break;
            case  3:
                filedName = makeFiledName("Standard",tableId,filedId, tableType,isResources,tokenId);
                break;
        }
        return filedName;
    }

    /**
     * Tries sources in order and stops at the first that knows the table: metadata items from the
     * platform's IInfoItem manager, then that platform's file fields, then, for table type 0 only,
     * the apply service's entity info, and last its file table info. A source that has the table
     * but not the field gives an empty string without trying later ones; for example, table 10
     * with metadata items but no item 7 gives empty for field 7.
     */
    private String makeFiledName(String platCode, Long tableId, Long filedId,Integer tableType, Integer isResources, String tokenId) {
        try {
            IInfoItem infoItemManager = (IInfoItem) ServiceUtil.getInfoItemManager(platCode,
                    IInfoItem.class);
            List<MetadataEntityInfoItemPO> infoItemsByEntity =
                    infoItemManager.getEntityInfoItemsByEntityId(tableId,platCode,isResources,tokenId);
            if(!CollectionUtils.isEmpty(infoItemsByEntity)){
                return getMetadataFiledName(infoItemsByEntity,filedId);
            }
            IFileInfoFieldDao fileInfoFieldDao = (IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode,
                    IFileInfoFieldDao.class);
            List<FileInfoFieldPO> fileTableFields = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(tableId);
            if(!CollectionUtils.isEmpty(fileTableFields)){
                return getFielFiledName(fileTableFields,filedId);
            }
            // A null tableType throws on unboxing here, and the catch below then makes the result
            // null.
            if( 0 == tableType){
                ResultEntity<GetApplyEntityInfoVO> tableStructure = dataApplyClient.getEntityInfoById(tableId, "0");
                // Only non-empty entity info ends the search; otherwise the file table lookup
                // below still runs, for type 0 as well.
                if(!ObjectUtils.isEmpty(tableStructure.getObj())){
                    return getGisFiledName(tableStructure,filedId);
                }
            }
            ResultEntity<GetFileTableInfoVO> fileTableInfoByEntityId =  dataApplyClient.getFileTableInfoByFileTableId(tableId, "0");
            if(ObjectUtils.isEmpty(fileTableInfoByEntityId.getObj())){
                return null;
            }
            return getGisFiledName(fileTableInfoByEntityId.getObj(),filedId);
        }catch(Exception e){
            LogHelper.error("获取字段名称时失败，具体原因为："+e.getMessage());
        }
        return null;
    }

    @Override
    public List<DataDesensitizePO> checkDataDesensitize(List<Long> fieldIds) {
        return iDataDesensitizeDao.checkDataDesensitize(fieldIds);
    }

    @Override
    public ResultEntity<List<Map>> dataDesensitizeForGis(List<Map> gisDesensitizationData, Long tableId) {
        // DesensitizeUtil masks the given rows for the table id; the result is always wrapped as a
        // success.
        return  ResultEntity.successMessage(DesensitizeUtil.commonDesensitise(tableId, gisDesensitizationData));
    }

    @Override
    public void deleteMoreByList(List<Long> deleteFieldIds) {
        // Deletes stored rows only; rules for these fields already in the in-memory map are left
        // there by this method.
        iDataDesensitizeDao.deleteMoreByList(deleteFieldIds);
    }

    @Override
    public void deleteFieldIdsByTableId(Long tableId) {
         // As with deleteMoreByList, only stored rows change; the table's entry in the in-memory
         // map is left as it is.
         iDataDesensitizeDao.deleteFieldIdsByTableId(tableId);
    }

    /**
     * Linear search returning the name of the first item whose id matches, or an empty string when
     * none does; a null id on an item, or a null filedId, throws.
     */
    public String getMetadataFiledName(List<MetadataEntityInfoItemPO> infoItemsByEntity,Long filedId) {

        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : infoItemsByEntity) {
            if(metadataEntityInfoItemPO.getInfoItemId().longValue() == filedId.longValue()){
                return  metadataEntityInfoItemPO.getDataItemName();
            }
        }
        return "";
    }

    /**
     * Same search over file fields, matching on field id and returning the field name, or empty
     * when none matches.
     */
    public String getFielFiledName(List<FileInfoFieldPO> infoItemsByEntity,Long filedId) {
        for (FileInfoFieldPO fileTableField : infoItemsByEntity) {
            if(fileTableField.getFieldId().longValue() == filedId.longValue()){
                return  fileTableField.getFieldName();
            }
        }
        return "";
    }

    /**
     * Remote field ids arrive as text and are parsed for the comparison; an id that is not a
     * number throws NumberFormatException, which makeFiledName catches. Gives an empty string when
     * no field matches.
     */
    public String getGisFiledName(ResultEntity<GetApplyEntityInfoVO>  tableStructure,Long filedId) {
        GetApplyEntityInfoVO tableVO = tableStructure.getObj();
        List<GetApplyEntityInfoVO.FieldListInfo> fieldInfo = tableVO.getFieldList();
        for (GetApplyEntityInfoVO.FieldListInfo infoField : fieldInfo) {
            String infoItemIdStr = infoField.getInfoItemId();
            Long infoItemId = Long.parseLong(infoItemIdStr);
            if(filedId.longValue() == infoItemId.longValue() ){
                return  infoField.getDataItemName();
            }

        }
        return "";
    }

    /**
     * Same as the overload above but over file table fields; a null field list throws here, as it
     * does there.
     */
    public String getGisFiledName(GetFileTableInfoVO getFileTableInfoVO,Long filedId) {
        List<GetFileTableInfoVO.FieldInfo> fieldList = getFileTableInfoVO.getFieldList();
        for (GetFileTableInfoVO.FieldInfo fieldVO : fieldList) {
            String infoItemIdStr = fieldVO.getFieldId();
            Long fileId = Long.parseLong(infoItemIdStr);
            if(filedId.longValue() == fileId.longValue() ){
                return  fieldVO.getFieldName();
            }

        }
        return "";
    }

    /**
     * Wraps the table id, as text, in a GetTableDTO.
     */
    private GetTableDTO getTableDTO(Long tableId) {
        GetTableDTO getTableDTO = new GetTableDTO();
        getTableDTO.setTable_id(String.valueOf(tableId));
        return getTableDTO;
    }

}
