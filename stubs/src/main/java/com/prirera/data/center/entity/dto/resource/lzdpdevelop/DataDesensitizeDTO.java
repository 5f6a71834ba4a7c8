package com.prirera.data.center.entity.dto.resource.lzdpdevelop;

import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.lzdpdevelop.DataDesensitizeDTO: only the members this service calls.
 */
@Data
public class DataDesensitizeDTO {
    private List<List<Object>> data;
    private List<FieldVO> fields;
}
