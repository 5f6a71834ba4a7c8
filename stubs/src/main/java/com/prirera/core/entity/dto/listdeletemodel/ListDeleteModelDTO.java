package com.prirera.core.entity.dto.listdeletemodel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO: only the members this service calls.
 */
@Data
public class ListDeleteModelDTO {
}
