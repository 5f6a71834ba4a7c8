package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO: only the members this service calls.
 */
@Data
public class DirectoryUsedInterfaceVO {
    private Long entityId;
    private String interfaceDirectoryName;
    private Long interfaceId;
    private String interfaceName;
}
