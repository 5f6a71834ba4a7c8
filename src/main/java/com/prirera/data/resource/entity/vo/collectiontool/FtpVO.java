package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

@Data
public class FtpVO {
}
