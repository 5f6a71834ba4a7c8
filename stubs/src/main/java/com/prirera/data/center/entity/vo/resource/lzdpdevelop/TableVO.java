package com.prirera.data.center.entity.vo.resource.lzdpdevelop;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO: only the members this service calls.
 */
@Data
public class TableVO {
    private String data_source_type;
    private List<FieldVO> field_info;
    private String table_cn_name;
    private String table_en_name;
    private String table_id;
}
