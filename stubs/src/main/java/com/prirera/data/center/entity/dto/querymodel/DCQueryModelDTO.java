package com.prirera.data.center.entity.dto.querymodel;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO: only the members this service calls.
 */
@Data
public class DCQueryModelDTO extends QueryModelDTO {
    private String platCode;
    private Long dataSourceId;
}
