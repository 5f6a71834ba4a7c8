package com.prirera.data.center.entity.vo.specialdatabase;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO: only the members this service calls.
 */
@Data
public class ResSpecialDatabasePurenessVO {
    private Long specialDatabaseId;
    private String specialDatabaseName;
}
