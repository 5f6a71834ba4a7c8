/*
 * Lombok @Data node in a tree of reports, linked by parentId and holding order, type and a config
 * string. Lombok names uId's accessors getUId and setUId.
 */
package com.prirera.data.resource.entity.po.report;

import java.util.Date;
import lombok.Data;

@Data
public class ReportPO {
    private Long id;
    private String config;
    private String name;
    private Integer order;
    private Long orgIdRecord;
    private Long parentId;
    private Integer type;
    private Long uId;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
