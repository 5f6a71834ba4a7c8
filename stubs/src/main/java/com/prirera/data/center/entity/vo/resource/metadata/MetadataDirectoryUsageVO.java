package com.prirera.data.center.entity.vo.resource.metadata;

import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO: only the members this service calls.
 */
@Data
public class MetadataDirectoryUsageVO {
    private List<ApplyPlatformUsageVO> applyPlatform;
    private List<DirectoryUsedInterfaceVO> collectionInterface;
    private List<CommonUsageVO> collectionTool = new ArrayList<>();
    private Long directoryId;
    private List<DashBoardUsageVO> lzdp;
    private Boolean used;
}
