/*
 * Combines organization and user ids with a data center query model.
 */
package com.prirera.data.resource.entity.dto.file;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;

import lombok.Data;

@Data
public class QueryFileInfoTableDTO {

    private Long organizationId;

    private DCQueryModelDTO query;

    private Long userId;
}
