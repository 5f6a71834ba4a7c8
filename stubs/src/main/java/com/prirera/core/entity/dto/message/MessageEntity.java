package com.prirera.core.entity.dto.message;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.message.MessageEntity: only the members this service calls.
 */
@Data
public class MessageEntity {
}
