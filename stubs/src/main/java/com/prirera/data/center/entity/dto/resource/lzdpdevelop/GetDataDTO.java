package com.prirera.data.center.entity.dto.resource.lzdpdevelop;

import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO: only the members this service calls.
 */
@Data
public class GetDataDTO {
    private String table_id;
    private String execute_sql;
    private List<FieldVO> desensitse_field;
    private Integer isResources;
    private String tokenId;
}
