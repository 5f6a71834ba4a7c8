/*
 * One field of an import, given by its id, name and a deletion flag.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class ImportFieldVO {

    private Long fieldId;

    private String filedName;

    private Integer isDelete;
}
