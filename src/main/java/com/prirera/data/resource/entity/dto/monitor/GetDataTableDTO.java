/*
 * Bundles a String-keyed map of Object values, a support-system code, and lists of warning
 * recipients and server monitor entries.
 */
package com.prirera.data.resource.entity.dto.monitor;

import com.prirera.data.resource.entity.vo.monitor.ServerMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.WarningRecipientVo;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class GetDataTableDTO {
    /**
     * Despite the VOList suffix, declared as a map from String to Object, so callers cast its
     * values.
     */
    private Map<String, Object> tableStatisticsVOList;
    private Integer serviceSupportSystem;
    private List<WarningRecipientVo> warningRecipientVoList;
    private List<ServerMonitorVO> serverMonitorVOList;
}
