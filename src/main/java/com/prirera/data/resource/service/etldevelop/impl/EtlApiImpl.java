/*
 * Builds ETL table info from one of two sources. For platform code "Apply", ignoring case, it
 * fetches the entity and fields remotely and converts them through IApplyService. For any other
 * code it reads the first matching entity and its info items from that platform's metadata DAO.
 * Both paths return null when nothing usable is found. Otherwise getTableInfoForEtlVO collects
 * primary-key field names and asks the standard service for the code tables referenced by the
 * fields' data ranges, mapping each field name to a code-table identifier.
 */
package com.prirera.data.resource.service.etldevelop.impl;

import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.etl.GetEtlTableInfoDTO;
import com.prirera.data.center.entity.vo.resource.etl.TableInfoForEtlVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.etldevelop.IEtlApi;
import com.prirera.data.resource.service.metadata.IApplyService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class EtlApiImpl  implements IEtlApi {
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataApplyClient dataApplyClient;
    @Autowired
    private IApplyService applyService;

    @Override
    public TableInfoForEtlVO getTableInfoByDataSourceIdAndTableName(GetEtlTableInfoDTO param, String platCode) {
        MetadataEntityVO entityVO;
        List<MetadataEntityInfoItemVO> infoItemVOs;
        if ("Apply".equalsIgnoreCase(platCode)) {
            // Any exception from the remote call or the conversion returns null, the same as a
            // missing table. This includes a null field list, which throws inside this block.
            try {
                GetApplyEntityInfoVO obj = dataApplyClient.getTableInfoByDataSourceIdAndTableName(param, "0").getObj();
                if(obj == null ){
                    return null;
                }
                entityVO = applyService.parseMetadataEntity(obj.getEntityInfo());
                infoItemVOs = new ArrayList<>();
                obj.getFieldList().forEach(item -> {
                    infoItemVOs.add(applyService.parseEntityFieldInfo(item));
                });
                // A table with no fields is treated as not found, on both paths.
                if(infoItemVOs.isEmpty()){
                    return null;
                }
            }catch (Exception  e){
                return null;
            }
        } else {
            IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
            List<MetadataEntityPO> entityList =  metadataDao.selectEntitysByDataSourceIdAndTableName(param.getDataSourceId(), param.getTableName());
            if(entityList.isEmpty()){
                return null;
            }
            entityVO = new MetadataEntityVO();
            // When several entities match, only the first one in the DAO's result order is used.
            BeanUtils.copyProperties(entityList.get(0), entityVO);
            infoItemVOs = new ArrayList<>();
            // Each info item is copied onto a view object by matching property names.
            metadataDao.getEntityInfoItemsByEntityId(entityVO.getEntityId()).forEach(item->  {
                MetadataEntityInfoItemVO infoItemVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(item,infoItemVO);
                infoItemVOs.add(infoItemVO);
            });
            if(infoItemVOs.isEmpty()){
                return null;
            }
        }
        return getTableInfoForEtlVO(platCode, entityVO, infoItemVOs);
    }

    private TableInfoForEtlVO getTableInfoForEtlVO(String platCode, MetadataEntityVO entityVO, List<MetadataEntityInfoItemVO> infoItemVOs) {
        TableInfoForEtlVO tableInfoVO = new TableInfoForEtlVO();
        Map<Long, List<String>> codeTableIdDataItemNameMap = new HashMap<>();
        List<String> businessKey = new ArrayList<>();
        // System fields are left out of the business keys and the code-table lookup, but they stay
        // in the info-item list set below.
        for(MetadataEntityInfoItemVO entityInfoItem : infoItemVOs){
            if(SysFieldHelper.sysFieldContains(entityInfoItem.getDataItemName())){
                continue;
            }
            if(entityInfoItem.getDataRange()!=null){
                // Groups field names by their data-range id; for example, fields a and b both with
                // range 7 give 7 -> [a, b].
                codeTableIdDataItemNameMap.computeIfAbsent(entityInfoItem.getDataRange(), key -> new ArrayList<>()).add(entityInfoItem.getDataItemName());
            }
            // Fields flagged DCConst.TRUE as primary key become business keys, in field-list
            // order.
            if(DCConst.TRUE.equals(entityInfoItem.getIsPrimaryKey())){
                businessKey.add(entityInfoItem.getDataItemName());
            }
        }
        Set<Long> codeTableIds = codeTableIdDataItemNameMap.keySet();
        Map<String,String> fieldBelongCodeTable = new HashMap<>();
        // The standard service is called only when at least one field has a data range.
        if(!codeTableIds.isEmpty()){
            //将标准列表的codeTableId传到标准服务获取标准表对象
            List<MetadataCommonCodeVO> codeTables = dataStandardClient.getMetadataCommonCodeByIds(new ArrayList<>(codeTableIds), platCode, "0").getObj();
            // A null or empty reply leaves the field-to-code-table map empty.
            if (!CollectionUtils.isEmpty(codeTables)){
                for (MetadataCommonCodeVO codeTable : codeTables) {
                    // Each field in a returned code table's group maps to that table's identifier.
                    // With 7 -> [a, b] and code table 7 named T, the map gets a -> T and b -> T; a
                    // repeated field name keeps the last put.
                    codeTableIdDataItemNameMap.get(codeTable.getCodeTableId()).forEach(item->{
                        String s = fieldBelongCodeTable.put(item, codeTable.getCode_table_identifier());
                    });
                }
            }
        }
        tableInfoVO.setEntity( entityVO);
        // The full field list is returned, including system fields.
        tableInfoVO.setInfoItems(infoItemVOs);
        tableInfoVO.setBusinessKeys(businessKey);
        tableInfoVO.setFieldBelongCodeTable(fieldBelongCodeTable);
        return tableInfoVO;
    }
}
