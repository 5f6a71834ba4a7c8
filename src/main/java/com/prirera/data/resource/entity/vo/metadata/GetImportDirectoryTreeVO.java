package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class GetImportDirectoryTreeVO {
}
