package com.prirera.framework.entity.dto.file;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.file.FileAuthDTO: only the members this service calls.
 * <p>
 * A download authorization of a file: when it was granted and its id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileAuthDTO {

    private Date createTime;

    private Long authorizeId;
}
