package com.prirera.data.center.entity.dto.resource.lzdpdevelop;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO: only the members this service calls.
 */
@Data
public class GetTableTreeDTO {
    private String parent_id;
    private Boolean lazy_load;
    private Boolean include_field_info;
    private String user_id;
    private String organization_id;
    private Integer directoryType;
    private Boolean enableSpatialTable;
    private Query query;

    @Data
    public static class Query {
        private String query_name;
        private String query_value;
    }
}
