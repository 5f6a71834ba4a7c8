package com.prirera.core.client;

import com.prirera.core.entity.dto.message.MessageEntity;
import com.prirera.framework.entity.entity.ResultEntity;

/**
 * Replacement of the maker's library class com.prirera.core.client.MessageClient: only the members this service calls.
 * <p>
 * The front-end push of mispt-core; implemented by {@link MessageClientImpl}.
 */
public interface MessageClient {

    /**
     * Pushes the message to the front ends of its user (topic = its application).
     */
    ResultEntity<Boolean> sendTopicMessage(MessageEntity msg);
}
