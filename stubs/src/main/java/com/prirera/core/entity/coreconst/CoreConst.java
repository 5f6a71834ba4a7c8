package com.prirera.core.entity.coreconst;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.coreconst.CoreConst: only the members this service calls.
 */
@Data
public class CoreConst {
}
