/*
 * Lombok @Data bean for a special database, holding its name, description, order, an applyId and
 * Integer update and delete authority values, with owners under the Record-suffixed names.
 */
package com.prirera.data.resource.entity.po.specialdatabase;

import java.util.Date;
import lombok.Data;

@Data
public class ResSpecialDatabasePO {
    private Long specialDatabaseId;
    private Long applyId;
    private Integer deleteAuthority;
    private String description;
    private Integer order;
    private Long orgIdRecord;
    private String specialDatabaseName;
    private Integer updateAuthority;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
