package com.prirera.data.center.entity.dto.monitor;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.monitor.SendShortMessageDTO: only the members this service calls.
 */
@Data
public class SendShortMessageDTO {
    private List<String> phoneNumbers;
    private Map<String, String> templateParam;
    private String sceneCode;
}
