package com.prirera.dcbase;

import com.prirera.dcbase.config.DcBaseContext;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.database.SessionFactoryManager;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.context.ApplicationContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the maker's library class com.prirera.dcbase.ServiceUtil: only the members this service calls.
 * getXxxDao(platCode, T.class) gives the MyBatis mapper T of that platform's database; getXxxManager(platCode, T.class)
 * gives the Spring bean of type T whose IManage.getDefaultCode() is platCode.
 */
public class ServiceUtil {

    private static final String DAO_PACKAGE = "com.prirera.data.resource.dao";

    private static final Map<String, Object> DAOS = new ConcurrentHashMap<>();

    public static <T> T getMetadataDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getResourcesDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getFileInfoTableDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getFileInfoFieldDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getResFileInfoTableDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getResFileInfoFieldDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getCollectionToolDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    public static <T> T getLogDao(String platCode, Class<T> type) {
        return getDao(platCode, type);
    }

    /**
     * The monitoring tables live in the Statistics database whatever code the caller has at hand: callers pass
     * "Statistics", null, their own platform ("Apply" in ApplyDataQueryImpl) and all expect the same tables.
     */
    public static <T> T getMonitoringStatisticsDao(String platCode, Class<T> type) {
        return getDao("Statistics", type);
    }

    public static <T> T getEntityRelationManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getDataResourceManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getInfoItemManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getInfoItemSyncManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getDataBrowseManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getDesensitizeManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getExcelCollectionImplManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getExcelImportImplManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getManuelCollectionManager(String platCode, Class<T> type) {
        // the manual collection tool has one implementation (Collection); it serves the directories of every platform
        T manager = getManager(platCode, type);
        return manager != null ? manager : getManager("Collection", type);
    }

    public static <T> T getFileInfoFieldManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getFileInfoTableManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getResFileInfoFieldManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    public static <T> T getResFileInfoTableManager(String platCode, Class<T> type) {
        return getManager(platCode, type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getDao(String platCode, Class<T> type) {
        return (T) DAOS.computeIfAbsent(platCode + ":" + type.getName(),
                key -> new SqlSessionTemplate(SessionFactoryManager.getSessionFactory(platCode)).getMapper(type));
    }

    /**
     * The bean of the given type for the platform. A mapper type (ExcelImportImpl asks getFileInfoTableManager for
     * IFileInfoTableDao and IFileInfoFieldDao) gives that platform's mapper; a type with one bean that is not
     * platform-bound (IDataDesensitizeService) gives that bean.
     */
    private static <T> T getManager(String platCode, Class<T> type) {
        if (type.getName().startsWith(DAO_PACKAGE + ".")) {
            return getDao(platCode, type);
        }
        ApplicationContext context = DcBaseContext.getApplicationContext();
        T shared = null;
        for (String name : context.getBeanNamesForType(type)) {
            if (ScopedProxyUtils.isScopedTarget(name)) {
                continue;
            }
            T bean = context.getBean(name, type);
            if (bean instanceof IManage) {
                if (((IManage) bean).getDefaultCode().equals(platCode)) {
                    return bean;
                }
            } else {
                shared = bean;
            }
        }
        return shared;
    }
}
