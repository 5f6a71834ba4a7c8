package com.prirera.data.resource.entity.po.developconfig;

import lombok.Data;

@Data
public class DevelopConfigPO {
}
