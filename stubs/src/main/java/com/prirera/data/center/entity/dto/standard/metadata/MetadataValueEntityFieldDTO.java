package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.Date;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO: only the members this service calls.
 */
@Data
public class MetadataValueEntityFieldDTO {
    private Long lzdc_sys_id;
    private Long lzdc_sys_business_id;
    private Long lzdc_sys_entity_id;
    private Long lzdc_sys_directory_id;
    private String lzdc_sys_data_range_config;
    private Integer lzdc_sys_show_in_browse;
    private Integer lzdc_sys_show_in_edit;
    private Integer lzdc_sys_is_delete;
    private Long lzdc_sys_user_id_record;
    private Long lzdc_sys_org_id_record;
    private Date lzdc_sys_create_time;
    private Date lzdc_sys_update_time;
    private Integer plat_code;
}
