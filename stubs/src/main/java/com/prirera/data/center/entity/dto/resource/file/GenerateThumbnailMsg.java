package com.prirera.data.center.entity.dto.resource.file;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.file.GenerateThumbnailMsg: only the members this service calls.
 */
@Data
public class GenerateThumbnailMsg {
    private List<GenerateThumbnailEntity> generateThumbnailEntityList;

    @Data
    public static class GenerateThumbnailEntity {
        private Long fileTableId;
        private Integer dataResourceCategory;
        private List<Long> fileIdList;
    }
}
