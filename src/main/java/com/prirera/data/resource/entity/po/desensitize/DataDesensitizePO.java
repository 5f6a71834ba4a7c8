package com.prirera.data.resource.entity.po.desensitize;

import lombok.Data;

@Data
public class DataDesensitizePO {
}
