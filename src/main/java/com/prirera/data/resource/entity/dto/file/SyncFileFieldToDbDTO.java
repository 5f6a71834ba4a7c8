/*
 * Holds the list-delete model as a field next to a file table id, instead of inheriting from it as
 * DelFileInfoFieldDTO does.
 */
package com.prirera.data.resource.entity.dto.file;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;

import lombok.Data;

@Data
public class SyncFileFieldToDbDTO {

    private Long fileTableId;

    private ListDeleteModelDTO filterModel;
}
