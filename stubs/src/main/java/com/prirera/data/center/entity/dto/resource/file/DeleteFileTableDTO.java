package com.prirera.data.center.entity.dto.resource.file;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO: only the members this service calls.
 */
@Data
public class DeleteFileTableDTO extends ListDeleteModelDTO {
    private Long directoryId;
}
