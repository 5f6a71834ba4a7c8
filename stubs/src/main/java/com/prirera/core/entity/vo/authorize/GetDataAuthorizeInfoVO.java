package com.prirera.core.entity.vo.authorize;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.authorize.GetDataAuthorizeInfoVO: only the members this service calls.
 */
@Data
public class GetDataAuthorizeInfoVO {

    private List<DataAuthorizeItemFunInfoVO> authorizeDataInfoList;
}
