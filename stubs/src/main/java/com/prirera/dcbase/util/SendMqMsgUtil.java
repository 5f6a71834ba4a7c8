package com.prirera.dcbase.util;

import java.util.HashMap;
import java.util.Map;

import com.prirera.framework.utils.RabbitMQUtil;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.SendMqMsgUtil: only the members this service calls.
 * Tells the ETL side ("spoon") that an entity's table changed, so that it re-initialises the entity's extraction job:
 * a message on the "DC.Spoon.updateMetadataExtractJob" queue.
 */
public class SendMqMsgUtil {

    private static final String SPOON_QUEUE = "DC.Spoon.updateMetadataExtractJob";

    public static void sendMsgToSpoon(Long entityId, Long directoryId, String entityName, String platCode, Long dataSourceId, String entityTableName) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("entityId", entityId);
        msg.put("directoryId", directoryId);
        msg.put("entityName", entityName);
        msg.put("platCode", platCode);
        msg.put("dataSourceId", dataSourceId);
        msg.put("entityTableName", entityTableName);
        RabbitMQUtil.publish(SPOON_QUEUE, msg);
    }
}
