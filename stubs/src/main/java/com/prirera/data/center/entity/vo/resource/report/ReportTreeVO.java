package com.prirera.data.center.entity.vo.resource.report;

import java.util.Date;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.report.ReportTreeVO: only the members this service calls.
 */
@Data
public class ReportTreeVO {
    private List<ReportTreeVO> children;
    private String config;
    private Date createTime;
    private Long id;
    private String name;
    private Integer order;
    private Long orgIdRecord;
    private Long parentId;
    private Integer type;
    private Long uId;
    private Date updateTime;
    private Long userIdRecord;
}
