package com.prirera.data.resource.entity.vo.specialdatabase;

import lombok.Data;

@Data
public class ResSpecialDatabaseVO {
}
