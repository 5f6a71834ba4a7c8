/*
 * The result of an import: a failure count, the failure reasons and a success flag.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.List;

@Data
public class ImportStandardEntitiesVO {

    private Integer failCount;

    private List<String> failReasons;

    private Integer isSuccess;
}
