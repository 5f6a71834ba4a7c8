package com.prirera.data.resource.entity.po.collectiontool;

import lombok.Data;

@Data
public class FormTemplatePO {
}
