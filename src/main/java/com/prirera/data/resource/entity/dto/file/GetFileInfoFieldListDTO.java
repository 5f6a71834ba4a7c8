/*
 * Pairs a file table id and a token id with a query model object taken from the data center
 * package.
 */
package com.prirera.data.resource.entity.dto.file;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;

import lombok.Data;

@Data
public class GetFileInfoFieldListDTO {

    private Long fileTableId;

    private DCQueryModelDTO query;

    private String tokenId;
}
