package com.prirera.data.resource.entity.dto.datasync;

import com.prirera.dcbase.dcconst.DCConst;
import lombok.Data;

@Data
public class FlinkTaskInfoDTO {
    private String current_job_id;
    private String stoped_job_id;
    private Integer current_sync_stage;
    // a normal sync job unless marked as a dirty-data rerun
    private Integer job_type = DCConst.DataSyncJobType.DATA_SYNC;
}
