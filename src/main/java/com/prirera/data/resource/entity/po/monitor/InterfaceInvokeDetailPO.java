package com.prirera.data.resource.entity.po.monitor;

import lombok.Data;

@Data
public class InterfaceInvokeDetailPO {
    private Long invokeUserId;
}
