package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class ResDirectorySceneDTO {
}
