package com.prirera.data.resource.entity.po.metadata;

import lombok.Data;

@Data
public class MetadataDataItemUsagePO {
}
