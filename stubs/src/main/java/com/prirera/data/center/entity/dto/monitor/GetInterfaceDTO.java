package com.prirera.data.center.entity.dto.monitor;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.monitor.GetInterfaceDTO: only the members this service calls.
 */
@Data
public class GetInterfaceDTO {
}
