package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DeleteFileFieldsMsg: only the members this service calls.
 */
@Data
@NoArgsConstructor
public class DeleteFileFieldsMsg {
    private Long fileTableId;
    private String platCode;
    private String tokenId;
    private Long entityId;
    private List<FileFieldMsg> fileFieldMsgList = new ArrayList<>();

    public DeleteFileFieldsMsg(Long fileTableId, String platCode, String tokenId) {
        this.fileTableId = fileTableId;
        this.platCode = platCode;
        this.tokenId = tokenId;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileFieldMsg {
        private Long fieldId;
    }
}
