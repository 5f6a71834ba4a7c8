/*
 * Shared helper contract covering three jobs: a typed query against a data source chosen by the
 * query model, a message pushed to the front end, and an SMS sent by scene code.
 */
package com.prirera.data.resource.service.resourceutil;

import com.prirera.data.center.entity.dto.monitor.SendShortMessageDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;

import java.util.List;
import java.util.Map;

public interface ICommonFun {
    <T> List<T> commonQuery(DCQueryModelDTO queryModel,Class<T> tClass);

    Boolean pushFrontEnd(Object object,String application,String user,String orgId);

    SendShortMessageDTO sendShort(String sendCode, Map<String, String> pram,String name,String token);
}
