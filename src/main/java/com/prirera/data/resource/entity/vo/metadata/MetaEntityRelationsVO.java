package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class MetaEntityRelationsVO {

    private Date createTime;

    private Long fkEntityId;

    private Long fkInfoItemId;

    private Integer isDelete;

    private Long pkEntityId;

    private Long pkInfoItemId;

    private Long relationId;

    private String relationName;

    private Integer relationType;
}
