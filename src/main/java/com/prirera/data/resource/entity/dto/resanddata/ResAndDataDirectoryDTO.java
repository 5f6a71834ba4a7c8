/*
 * Adds a directory path String to every inherited directory field; equals and hashCode compare the
 * inherited fields as well.
 */
package com.prirera.data.resource.entity.dto.resanddata;

import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ResAndDataDirectoryDTO extends MetadataDirectoryPO {

    private String directoryPath;
}
