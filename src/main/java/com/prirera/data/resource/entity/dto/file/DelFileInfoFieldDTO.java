/*
 * Extends the inherited list-delete model with one file table id, and its Lombok equals and
 * hashCode compare the inherited fields too.
 */
package com.prirera.data.resource.entity.dto.file;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DelFileInfoFieldDTO extends ListDeleteModelDTO {

    private Long fileTableId;
}
