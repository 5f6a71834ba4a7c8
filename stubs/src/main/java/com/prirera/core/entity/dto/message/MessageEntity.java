package com.prirera.core.entity.dto.message;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.message.MessageEntity: only the members this service calls.
 * <p>
 * A message pushed to the front end of a user.
 */
@Data
public class MessageEntity {

    private String id;

    private String body;

    private String application;

    private String organization;

    private String user;
}
