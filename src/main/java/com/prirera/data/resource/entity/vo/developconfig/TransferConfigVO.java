package com.prirera.data.resource.entity.vo.developconfig;

import lombok.Data;

@Data
public class TransferConfigVO {
}
