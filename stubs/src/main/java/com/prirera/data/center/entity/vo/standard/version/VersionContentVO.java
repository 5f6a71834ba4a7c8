package com.prirera.data.center.entity.vo.standard.version;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.version.VersionContentVO: only the members this service calls.
 */
@Data
public class VersionContentVO {
    private Long dataItemId;
    private Long orgIdRecord;
    private String publishConfig;
    private Long publishId;
    private Long userIdRecord;
    private String userName;
    private String version;
}
