package com.prirera.data.center.entity.dto.version;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.version.PublishEntityConfig: only the members this service calls.
 */
@Data
public class PublishEntityConfig {
    private String entityId;
    private String businessEntityId;
}
