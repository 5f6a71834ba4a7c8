package com.prirera.dcbase.log;

import com.prirera.data.center.entity.dto.log.ErrorLogDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;

/**
 * Replacement of the maker's library class com.prirera.dcbase.log.DCLogHelper: only the members this service calls.
 * Writes a system or error entry of the platform log, as CommonLogHelper.systemInfo / systemError do.
 */
public class DCLogHelper {

    public static void system(LogDTO logDTO) {
        CommonLogHelper.systemInfo(logDTO.getMsg(), logDTO.getPlatCode(), logDTO.getTokenId());
    }

    public static void error(ErrorLogDTO logDTO) {
        CommonLogHelper.systemError(logDTO.getStackInfo(), logDTO.getMsg(), logDTO.getPlatCode(), logDTO.getTokenId());
    }
}
