package com.prirera.data.center.entity.vo.resource.resources;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resources.AiAnalysisConfigDTO: only the members this service calls.
 */
@Data
public class AiAnalysisConfigDTO {
}
