package com.prirera.data.resource.entity.po.file;

import lombok.Data;

@Data
public class FileInfoFieldPO {
}
