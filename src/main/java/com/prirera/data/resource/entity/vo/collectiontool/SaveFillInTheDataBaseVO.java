/*
 * Bundles what a save of filled-in data carries besides the rows themselves: the user name, mode,
 * primary-key values keyed by field, the target directory, and the user details.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import lombok.Data;

import java.util.Map;

@Data
public class SaveFillInTheDataBaseVO {
    private String userName;
    private Integer mode;
    private Map<String, Object> filedPrimaryKeyData;
    private ResAndDataDirectoryDTO metadataDirectoryPO;
    private UserInfoDTO userInfoDTO;
}
