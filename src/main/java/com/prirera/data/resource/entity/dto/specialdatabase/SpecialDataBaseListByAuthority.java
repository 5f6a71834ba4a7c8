package com.prirera.data.resource.entity.dto.specialdatabase;

import lombok.Data;

@Data
public class SpecialDataBaseListByAuthority {
}
