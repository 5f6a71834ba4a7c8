package com.prirera.data.center.entity.dto.resource.lzdpdevelop;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO: only the members this service calls.
 */
@Data
public class GetTableDTO {
    private String table_id;
}
