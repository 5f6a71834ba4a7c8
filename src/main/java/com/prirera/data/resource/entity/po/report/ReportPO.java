package com.prirera.data.resource.entity.po.report;

import lombok.Data;

@Data
public class ReportPO {
}
