package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

/**
 * Wraps a list of BatchEditDataItemDTO entries with a single isRes value held once for the whole
 * list.
 */
@Data
public class BatchEditDataItemsDTO {

    private List<BatchEditDataItemDTO> batchEditDataItemDTOList;

    private Integer isRes;
}
