package com.prirera.data.resource.entity.vo.desensitize;

import lombok.Data;

@Data
public class DataDesensitizeVO {
}
