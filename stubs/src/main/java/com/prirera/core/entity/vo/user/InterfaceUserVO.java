package com.prirera.core.entity.vo.user;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.user.InterfaceUserVO: only the members this service calls.
 */
@Data
public class InterfaceUserVO {

    private String userName;
}
