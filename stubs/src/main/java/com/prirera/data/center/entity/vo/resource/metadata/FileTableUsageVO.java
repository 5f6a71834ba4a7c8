package com.prirera.data.center.entity.vo.resource.metadata;

import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.FileTableUsageVO: only the members this service calls.
 */
@Data
public class FileTableUsageVO {
    private List<FileTableUsedInterfaceVO> collectionInterface;
    private Long directoryId;
    private Boolean used;
}
