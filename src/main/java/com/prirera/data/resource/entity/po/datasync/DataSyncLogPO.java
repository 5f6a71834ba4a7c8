package com.prirera.data.resource.entity.po.datasync;

import lombok.Data;

@Data
public class DataSyncLogPO {
}
