package com.prirera.data.center.entity.vo.resource.file;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO: only the members this service calls.
 */
@Data
public class FileTableUsedInterfaceVO {
    private Long interfaceId;
    private String interfaceName;
    private List<PropertyVO> propertyVOList;

    @Data
    public static class PropertyVO {
        private Long id;
    }
}
