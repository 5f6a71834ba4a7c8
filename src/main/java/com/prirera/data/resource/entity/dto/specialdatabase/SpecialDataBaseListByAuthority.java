package com.prirera.data.resource.entity.dto.specialdatabase;

import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseVO;

import lombok.Data;

import java.util.List;

/**
 * Pairs an Integer addAuthority value with a list of special database view objects.
 */
@Data
public class SpecialDataBaseListByAuthority {

    private Integer addAuthority;

    private List<ResSpecialDatabaseVO> data;
}
