package com.prirera.data.center.entity.dto.version;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.version.SaveVersionContentDTO: only the members this service calls.
 */
@Data
public class SaveVersionContentDTO {
}
