/*
 * Lombok @Data request holding the DataRangeValidateEntity being checked, the full list of such
 * entities, the plat code and the token.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import com.prirera.data.center.entity.vo.standard.codetable.DataRangeValidateEntity;
import lombok.Data;

import java.util.List;

@Data
public class CheckLinkageFieldValueDTO {
    private DataRangeValidateEntity curDataRangeValidate;
    private List<DataRangeValidateEntity> allDataRangeValidateList;
    private String platCode;
    private String tokenId;
}
