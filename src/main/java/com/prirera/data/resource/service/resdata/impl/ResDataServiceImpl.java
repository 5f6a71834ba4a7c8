/*
 * Stores, deletes and queries resource data rows whose table is chosen per call by looking up the
 * entity metadata for the DTO's entityId in the RES category. Each method first resolves that
 * entity, then hands the entity's table name to ResDataHelper for the actual row work. On each
 * save path of the single-record save, statusChangeSendMsg then publishes the record's structured
 * state as a topic message. Messaging errors are logged there and never reach the caller.
 */
package com.prirera.data.resource.service.resdata.impl;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.client.MessageClient;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.message.MessageEntity;
import com.prirera.data.center.entity.dto.resdata.ResDataDTO;
import com.prirera.data.center.entity.vo.resource.resdata.ResDataVO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.resdata.IResDataService;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.resdata.ResDataHelper;
import com.prirera.dcbase.resdata.ResDataPO;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class ResDataServiceImpl implements IResDataService {

    /**
     * Used only by statusChangeSendMsg to publish topic messages.
     */
    @Autowired
    private MessageClient messageClient;

    @Override
    public ResultEntity<Boolean> saveOrUpdateResData(List<ResDataDTO> resDataDTOList,String platCode,String token) {

        // Elements are saved in list order. An exception from one element stops the loop, so later
        // elements are not processed and no result is returned.
        for (ResDataDTO resDataDTO :resDataDTOList) {
            this.saveOrUpdateResData(resDataDTO,platCode,token);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     *  资源数据规整规则整合
     * @param  resDataDTO
     * @return java.lang.Boolean
     */
    @Override
    public Boolean saveOrUpdateResData(ResDataDTO resDataDTO,String platCode,String token){

        // The resolved entity supplies the table name used by every ResDataHelper call below.
        ResAndDataEntityDTO entity = MetadataManager.selectEntityByEntityId(resDataDTO.getEntityId(), DCConst.DataResourceCategory.RES,platCode,token);

        ResDataPO resDataPO = new ResDataPO();
        // Copies properties with matching names, so the PO carries the DTO's id, entityId, dataId
        // and structuredState.
        BeanUtils.copyProperties(resDataDTO,resDataPO);
        // This lookup runs before the branch even when an id is given, but its result is only read
        // in the no-id branch.
        ResDataPO existingResData = ResDataHelper.getResDataPOByIdEntity(resDataPO,entity.getEntityTableName());

        // Example: a DTO without an id whose record already exists only changes structuredState,
        // and its other fields are ignored. Without an id and with no existing record, a new row
        // is inserted. With an id, the whole copied PO is written as an update.
        if(null == resDataDTO.getId()){
            if(null != existingResData){
                existingResData.setStructuredState(resDataDTO.getStructuredState());
                ResDataHelper.update(existingResData,entity.getEntityTableName());
                statusChangeSendMsg(existingResData,token);
            }else {
                //没有id且记录不存在时新增
                resDataPO.setId(WorkerId.getNextId(Long.class));
                // Two separate Date instances are created, so the create and update times can
                // differ by a few milliseconds.
                resDataPO.setCreateTime(new Date());
                resDataPO.setUpdateTime(new Date());
                resDataPO.setIsDelete(DCConst.FALSE);
                ResDataHelper.insert(resDataPO,entity.getEntityTableName());
                // The message is built from the PO just inserted, so it carries the PO's fields,
                // including the newly generated id.
                statusChangeSendMsg(resDataPO,token);
            }
        } else {
            //更新操作
            ResDataHelper.update(resDataPO,entity.getEntityTableName());
            // The update writes the full copied DTO, not just the state.
            statusChangeSendMsg(resDataPO,token);
        }
        // Always true here, since failures in the helpers surface as exceptions.
        return true;
    }

    @Override
    public ResultEntity<Boolean> deleteResDataById(ResDataDTO resDataDTO,String platCode,String token) {
        ResAndDataEntityDTO entity = MetadataManager.selectEntityByEntityId(resDataDTO.getEntityId(), DCConst.DataResourceCategory.RES,platCode,token);
        Boolean result = ResDataHelper.deleteResDataById(resDataDTO.getId(),entity.getEntityTableName(),entity.getEntityId());
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<List<ResDataDTO>> getResDataCondition(ResDataDTO resDataDTO,String platCode,String token) {
        ResAndDataEntityDTO entity = MetadataManager.selectEntityByEntityId(resDataDTO.getEntityId(), DCConst.DataResourceCategory.RES,platCode,token);
        List<ResDataPO> resDatas = ResDataHelper.getResDataCondition(resDataDTO,entity.getEntityTableName());
        // Null rows are dropped, and each remaining PO is copied into a new DTO.
        List<ResDataDTO> resDataDTOList = resDatas.stream().filter(Objects::nonNull).map(x -> {
            ResDataDTO resData = new ResDataDTO();
            BeanUtils.copyProperties(x,resData);
            return resData;
        }).collect(Collectors.toList());
        return ResultEntity.successMessage(resDataDTOList);
    }

    /**
     * Builds a body of msgCode "res_data" with obj {entity_id, lzdc_sys_dbid, structured_state}.
     * The message is tagged with the token user's organization and user ids.
     */
    public void statusChangeSendMsg(ResDataPO resData,String token) {
        try{
            UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(token);
            MessageEntity msg = new MessageEntity();
            msg.setId(String.valueOf(WorkerId.getNextId(Long.class)));
            JSONObject body = new JSONObject();
            body.put("msgCode","res_data");
            JSONObject data = new JSONObject();
            data.put("entity_id",String.valueOf(resData.getEntityId()));
            data.put("lzdc_sys_dbid",resData.getDataId());
            data.put("structured_state",resData.getStructuredState());
            body.put("obj",data);
            msg.setBody(body.toJSONString());
            msg.setApplication("dc_msg_update_structured_state");
            msg.setOrganization(String.valueOf(userInfo.getOrganizationId()));
            msg.setUser(String.valueOf(userInfo.getUserId()));
            messageClient.sendTopicMessage(msg);
            CommonLogHelper.consoleInfo("发送消息下资源规整状态" + body.toJSONString(), DCConst.ServerClientType.RESOURCE);
        }catch (Exception e){
            // The exception is logged and swallowed, so a failed lookup or send never undoes or
            // fails the save that called this.
            LogHelper.error("规整状态变化推送前端消息异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    @Override
    public ResultEntity<ResDataVO> getResDataSingleRecordByQuery(ResDataDTO resDataDTO,String platCode,String token) {
        ResAndDataEntityDTO entity = MetadataManager.selectEntityByEntityId(resDataDTO.getEntityId(), DCConst.DataResourceCategory.RES,platCode,token);
        ResDataPO resDataPO = ResDataHelper.getResDataSingleRecordByQuery(resDataDTO,entity.getEntityTableName());
        ResDataVO resDataVO = new ResDataVO();
        // When no record matches, an empty VO is returned with a success result rather than null.
        if (!ObjectUtils.isEmpty(resDataPO)){
            BeanUtils.copyProperties(resDataPO,resDataVO);
        }
        return ResultEntity.successMessage(resDataVO);
    }

}
