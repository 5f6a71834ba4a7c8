package com.prirera.data.center.entity.vo.resource.file;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.file.FileFieldUsageVO: only the members this service calls.
 */
@Data
public class FileFieldUsageVO {
    private List<FileTableUsedInterfaceVO> collectionInterface = new ArrayList<>();
    private String fieldCnName;
    private Long fieldId;
    private String fieldName;
}
