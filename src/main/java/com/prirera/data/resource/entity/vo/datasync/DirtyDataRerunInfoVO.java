package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

@Data
public class DirtyDataRerunInfoVO {
}
