package com.prirera.data.resource.entity.dto.resanddata;

import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Adds no fields of its own; it gives the file field record a separate type whose equals and
 * hashCode come from the parent's fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ResAndDataFileFieldDTO extends FileInfoFieldPO {
}
