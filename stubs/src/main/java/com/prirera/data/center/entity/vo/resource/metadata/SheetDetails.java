package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.SheetDetails: only the members this service calls.
 */
@Data
public class SheetDetails {
    private List<String> operationMsg;
    private String sheetName;
}
