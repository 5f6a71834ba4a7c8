package com.prirera.data.center.entity.vo.resource.resources;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resources.AiAnalysisConfigDTO: only the members this service calls.
 */
@Data
public class AiAnalysisConfigDTO {
    private List<AiAnalysisModel> aiAnalysisValue;
    private Boolean isOpen;

    @Data
    public static class AiAnalysisModel {
        private String modelCode;
    }
}
