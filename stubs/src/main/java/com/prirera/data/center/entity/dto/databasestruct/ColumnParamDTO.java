package com.prirera.data.center.entity.dto.databasestruct;

import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO: only the members this service calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnParamDTO {
    private String columnName;
    private MetadataTypeVO columnType;
    private Integer columnLength;
    private Integer columnScale;
    private Integer isNull;
    private Integer isPrimaryKey;
}
