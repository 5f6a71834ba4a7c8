package com.prirera.data.resource.entity.po.resources;

import lombok.Data;

@Data
public class ResFileInfoTablePO {
}
