package com.prirera.core.entity.vo.user;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.user.OrganizationVO: only the members this service calls.
 */
@Data
public class OrganizationVO {

    private Long id;

    private String code;

    private String name;
}
