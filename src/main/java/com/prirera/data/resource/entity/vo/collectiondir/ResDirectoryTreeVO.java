package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

@Data
public class ResDirectoryTreeVO {
}
