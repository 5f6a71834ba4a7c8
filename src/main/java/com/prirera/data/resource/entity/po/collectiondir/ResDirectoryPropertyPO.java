package com.prirera.data.resource.entity.po.collectiondir;

import lombok.Data;

@Data
public class ResDirectoryPropertyPO {
}
