/*
 * Lombok @Data request: a template id, directory ids per plat code, a raw-typed cache map with its
 * isUseCache flag, and the token, user and organization.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class SaveExcelSheetParamDTO {
    private Long excelTemplateId;
    // plat code -> directory ids
    private Map<String, List<Long>> directoryIds;
    private Boolean isUseCache;
    private Map cache;
    private String tokenId;
    private Long userId;
    private Long organizationId;
}
