package com.prirera.data.resource.entity.po.specialdatabase;

import lombok.Data;

@Data
public class ResDirectoryPO {
}
