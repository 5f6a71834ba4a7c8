package com.prirera.data.center.entity.vo.resource.lzdp;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO: only the members this service calls.
 */
@Data
public class DashBoardUsageVO {
}
