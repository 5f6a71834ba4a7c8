package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class MonitorDataVO {
}
