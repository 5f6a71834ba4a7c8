package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class ImportInfoItemParamDTO {
}
