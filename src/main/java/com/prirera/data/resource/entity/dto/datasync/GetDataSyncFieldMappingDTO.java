/*
 * Lombok @Data pair of one source TableColumnsVO and one target TableColumnsVO, each single, not a
 * list.
 */
package com.prirera.data.resource.entity.dto.datasync;

import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import lombok.Data;

@Data
public class GetDataSyncFieldMappingDTO {
    private TableColumnsVO sourceColumns;
    private TableColumnsVO targetColumns;
}
