package com.prirera.data.resource.entity.dto.specialdatabase;

import com.prirera.core.entity.dto.authorize.GetDataAuthorizeInfoDTO;

import lombok.Data;

/**
 * Wraps a data authorization request object with a search field value.
 */
@Data
public class SpecialDataBaseGetListBody {

    private GetDataAuthorizeInfoDTO getDataAuthorizeInfoDTO;

    private String searchFieldValue;
}
