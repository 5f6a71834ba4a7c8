/*
 * Shared helpers for the resource services. commonQuery resolves a data source by id and runs the
 * query through the database provider built for it. pushFrontEnd wraps a payload in JSON and
 * publishes it through the message client. sendShort turns warning recipients into phone numbers
 * and sends a scene-coded SMS through the core client. getUserVO is static, so it works with any
 * CoreClient passed in, and it matches recipients to users.
 */
package com.prirera.data.resource.service.resourceutil.impl;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.client.MessageClient;
import com.prirera.core.entity.dto.message.MessageEntity;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.entity.vo.sms.SendSmsResultVO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.monitor.SendShortMessageDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.vo.monitor.WarningRecipientVo;
import com.prirera.data.resource.service.monitor.IMonitoringPlatformService;
import com.prirera.data.resource.service.resourceutil.ICommonFun;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.util.SmsLogUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.JedisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class CommonFunImpl implements ICommonFun {
    @Autowired
    MessageClient messageClient;

    @Autowired
    CoreClient coreClient;
    @Autowired
    IMonitoringPlatformService monitoringPlatform;

    @Autowired
    JedisUtil jedisUtil;

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Returns null, not an empty list, when the client finds no data source for the model's
     * dataSourceId and platCode, so callers must check for null.
     */
    @Override
    public <T> List<T> commonQuery(DCQueryModelDTO queryModel, Class<T> tClass) {
        //根据dataSourceId获得dataSource
        DataSourceVO dataSource = (DataSourceVO) dataStandardClient
                .getDataSourceInfoDoNotDecryptByIdNotTokenId(queryModel.getDataSourceId(),queryModel.getPlatCode()).getObj();
        if (dataSource != null) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            // The provider factory takes a DataSourceDTO, so the VO's same-named properties are
            // first copied onto a fresh DTO.
            BeanUtils.copyProperties(dataSource, dataSourceDTO);
            // The factory wraps the provider in its result's obj. Running the query and mapping
            // rows to tClass both happen inside execCommonQuery.
            DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            return dataStructProvider.execCommonQuery(queryModel,tClass);
        }
        return null;

    }

    /**
     * 给前台推送消息
     * @param object
     * @param application
     * @param user
     * @param orgId
     * @return
     */
    @Override
    public Boolean pushFrontEnd(Object object,String application,String user,String orgId) {
        // The front end gets the application as msgCode and the payload under the
        // interfaceServiceMonitorPO key, whatever type the object has.
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("msgCode",application );
        jsonBody.put("interfaceServiceMonitorPO", object);
        LogHelper.info("【数据推送监控向前端推送消息】" + jsonBody.toJSONString());
        sendMsg(jsonBody,application,user,orgId);
        return true;
    }

    @Override
    public SendShortMessageDTO sendShort(String sendCode, Map<String, String> pram,String name,String token) {
        //封装发送短信对象
        SendShortMessageDTO sendShortMessageDTO = new SendShortMessageDTO();
        List<String> numbers = new ArrayList<>();
        //获取预警人
        ResultEntity<List<WarningRecipientVo>> warningRecipient = monitoringPlatform.getWarningRecipientList("Statistics", "0");
        List<WarningRecipientVo> warningRecipientVos = warningRecipient.getObj();
        // A null or empty recipient list returns null before anything is built or sent, so a null
        // result means no SMS went out.
        if (CollectionUtils.isEmpty(warningRecipientVos)){
            //说明该用户没有配置预警人，这个短信提醒就没必要发送
            return null;
        }
        for (WarningRecipientVo warningRecipientVo:warningRecipientVos){
            // A null query model makes getUserVO sort by its default. Recipients with no matching
            // user are skipped, so numbers can be empty and the send still goes ahead.
            UserVO user = getUser(warningRecipientVo.getUserId(), "0", null);
            if (user != null) {
                numbers.add(user.getPhone());
            }
        }

        sendShortMessageDTO.setPhoneNumbers(numbers);
        sendShortMessageDTO.setTemplateParam(pram);
        sendShortMessageDTO.setSceneCode(sendCode);

        // 发送短信
        ResultEntity<SendSmsResultVO> stringResultEntity = coreClient.sendBySceneCode(sendShortMessageDTO, "Statistics", "0");
        // 记录短信发送日志
        SmsLogUtil.recordSmsSendLog(stringResultEntity, name,
                stringResultEntity.getObj() == null ? null : stringResultEntity.getObj().getMessageContent(), token);
        // The built request is returned, not the send result, which only reaches the log.
        return sendShortMessageDTO;
    }


    /**
     * The user id fills both the message id and the user field, and the body is sent as its JSON
     * string.
     */
    private void sendMsg(JSONObject jsonBody, String application, String userId, String orgId) {
        MessageEntity msg = new MessageEntity();
        msg.setId(userId);
        msg.setBody(jsonBody.toJSONString());
        msg.setApplication(application);
        msg.setOrganization(orgId);
        msg.setUser(userId);
        messageClient.sendTopicMessage(msg);
    }

    /**
     * Collects the user names of the same recipient list that sendShort uses, in the order the
     * service returns them.
     */
    public List<String> getUserName(){
        List<String> list=new ArrayList<>();
        ResultEntity<List<WarningRecipientVo>> warningRecipientList = monitoringPlatform.getWarningRecipientList("Statistics", "0");
        List<WarningRecipientVo> warningRecipientVOS = warningRecipientList.getObj();
        for (WarningRecipientVo warningRecipientVo:warningRecipientVOS){
            list.add(warningRecipientVo.getUserName());
        }
        return list;
    }

    public UserVO getUser(Long userId, String token, QueryModelDTO queryModelDTO) {
        return getUserVO(userId, token, queryModelDTO, coreClient);
    }

    /**
     * Matches on mangerUserId, not on the user's own id. For userId 42 and users with mangerUserId
     * null, 7 and 42: the first is skipped, the second fails the compare, and the third is
     * returned. Returns null if the list is empty or nothing matches.
     */
    public static UserVO getUserVO(Long userId, String token, QueryModelDTO queryModelDTO, CoreClient coreClient) {
        //获取用户
        //设置查询条件为空时的默认查询条件
        if (ObjectUtils.isEmpty(queryModelDTO)) {
            queryModelDTO = new QueryModelDTO();
            List<SortModelDTO> sortModelDTOS = new ArrayList<>();
            SortModelDTO sortModelDTO = new SortModelDTO();
            sortModelDTO.setFieldName("createTime"); //属性名
            sortModelDTO.setSortType(0); //排序类型 1正序，0倒序
            sortModelDTOS.add(sortModelDTO);
            queryModelDTO.setSortModels(sortModelDTOS);
        }
        //获取用户
        ResultEntity<List<UserVO>> userList = coreClient.getUserList(queryModelDTO, token);
        if (!ObjectUtils.isEmpty(userList.getObj())) {
            List<UserVO> userVOList = userList.getObj();
            for (UserVO userVO : userVOList) {
                // The long values of the two ids are compared; users without a manager user id are skipped.
                if (userVO.getMangerUserId() != null && userVO.getMangerUserId().longValue() == userId.longValue()) {
                    return userVO;
                }
            }
        }
        return null;
    }
}
