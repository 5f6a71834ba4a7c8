package com.prirera.framework.entity.dto.useragent;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.useragent.UserAgentDTO: only the members this service calls.
 */
@Data
public class UserAgentDTO {
}
