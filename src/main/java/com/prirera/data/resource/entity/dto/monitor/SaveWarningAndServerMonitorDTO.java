package com.prirera.data.resource.entity.dto.monitor;

import com.prirera.data.resource.entity.vo.monitor.ServerMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.TableStatisticsVO;
import lombok.Data;

import java.util.List;

/**
 * Save request holding three lists, of warning recipients, server monitor entries and table
 * statistics, plus two Integer codes.
 */
@Data
public class SaveWarningAndServerMonitorDTO {
    /**
     * Elements are SaveWarningRecipientDTO, while GetDataTableDTO lists WarningRecipientVo
     * instead.
     */
    private List<SaveWarningRecipientDTO> warningRecipientList;
    private List<ServerMonitorVO> monitorVOList;
    private List<TableStatisticsVO> tableStatisticsList;
    private Integer res;
    private Integer supportBusinessSystem;
}
