package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.GetSysElementValueDTO: only the members this service calls.
 */
@Data
public class GetSysElementValueDTO {
    private Long directoryId;
    private Integer isRes;
    private String platCode;
    private List<String> sysElementNames;
}
