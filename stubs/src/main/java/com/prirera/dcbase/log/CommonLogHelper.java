package com.prirera.dcbase.log;

import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement of the maker's library class com.prirera.dcbase.log.CommonLogHelper: only the members this service calls.
 * console*: the service's own log, tagged with the calling server type. system*: the platform log, a CommonLogDTO
 * published to the "DC.Standard.log" queue like the service's own log entries.
 */
public class CommonLogHelper {

    private static final Logger log = LoggerFactory.getLogger(CommonLogHelper.class);

    private static final String LOG_QUEUE = "DC.Standard.log";

    public static void consoleInfo(String msg, DCConst.ServerClientType serverClientType) {
        log.info("[{}] {}", serverClientType, msg);
    }

    public static void consoleError(String stackInfo, String msg, DCConst.ServerClientType serverClientType) {
        log.error("[{}] {}\n{}", serverClientType, msg, stackInfo);
    }

    public static void systemInfo(String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish(LOG_QUEUE, logDTO);
    }

    public static void systemError(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish(LOG_QUEUE, logDTO);
    }
}
