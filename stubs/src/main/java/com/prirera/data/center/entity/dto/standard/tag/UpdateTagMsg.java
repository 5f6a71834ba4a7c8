package com.prirera.data.center.entity.dto.standard.tag;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.tag.UpdateTagMsg: only the members this service calls.
 */
@Data
public class UpdateTagMsg {
    private Long tagId;
    private String tagName;
    private Integer isDeleteTag;
    private List<TagDTO> tagDTOList;
    private Long specialDatabaseId;
    private String specialDatabaseName;
}
