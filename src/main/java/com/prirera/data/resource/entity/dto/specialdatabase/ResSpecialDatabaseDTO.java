package com.prirera.data.resource.entity.dto.specialdatabase;

import lombok.Data;

/**
 * Holds one special database's id, name, description and an apply id.
 */
@Data
public class ResSpecialDatabaseDTO {

    private Long applyId;

    private String description;

    private Long specialDatabaseId;

    private String specialDatabaseName;
}
