/*
 * Lombok @Data holder: a file id, a reference count and a special database id.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class ChangeFileReferenceCountDTO {

    private Long fileId;

    private Integer referenceCount;

    private Long specialDatabaseId;
}
