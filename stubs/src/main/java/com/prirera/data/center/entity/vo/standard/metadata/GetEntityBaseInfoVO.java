package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.GetEntityBaseInfoVO: only the members this service calls.
 */
@Data
public class GetEntityBaseInfoVO {
    private List<MetadataClassInfoVO> metadataClassInfoList = new ArrayList<>();
    private String versionName;

    @Data
    public static class MetadataClassInfoVO {
        private String classCode;
        private String classId;
        private String className;
        private List<MetadataItemVO> metadataItemList = new ArrayList<>();
        private Integer order;
    }
}
