package com.prirera.core.client;

import com.prirera.core.entity.dto.message.MessageEntity;
import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;

/**
 * Part of the replacement of the maker's library com.prirera.core: {@link MessageClient} as a POST of the message
 * to mispt-core /mispt-core/message/sendTopicMessage.
 */
@Component
public class MessageClientImpl implements MessageClient {

    @Autowired
    private CoreServiceClient coreServiceClient;

    @Override
    public ResultEntity<Boolean> sendTopicMessage(MessageEntity msg) {
        return coreServiceClient.post("/mispt-core/message/sendTopicMessage", msg,
                new ParameterizedTypeReference<ResultEntity<Boolean>>() {
                });
    }
}
