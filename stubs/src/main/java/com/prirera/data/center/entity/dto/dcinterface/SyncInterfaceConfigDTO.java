package com.prirera.data.center.entity.dto.dcinterface;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.dcinterface.SyncInterfaceConfigDTO: only the members this service calls.
 */
@Data
public class SyncInterfaceConfigDTO {
}
