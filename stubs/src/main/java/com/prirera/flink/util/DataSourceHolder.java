package com.prirera.flink.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.druid.pool.DruidDataSource;
import com.prirera.flink.entity.config.ConnectInfo;

/**
 * Replacement of the maker's library class com.prirera.flink.util.DataSourceHolder: only the members this service calls.
 * One Druid pool per database connection (type, host, port, database, schema, user), kept for the life of the JVM.
 */
public class DataSourceHolder {

    private static final Map<String, DruidDataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    public static DruidDataSource get(ConnectInfo connectInfo) {
        String key = connectInfo.getType() + "|" + connectInfo.getHost() + "|" + connectInfo.getPort() + "|"
                + connectInfo.getDatabase() + "|" + connectInfo.getSchema() + "|" + connectInfo.getUsername();
        return DATA_SOURCES.computeIfAbsent(key, k -> {
            DruidDataSource dataSource = new DruidDataSource();
            dataSource.setUrl(getUrl(connectInfo));
            dataSource.setUsername(connectInfo.getUsername());
            dataSource.setPassword(connectInfo.getPassword());
            // fail at once instead of retrying forever when the database cannot be reached
            dataSource.setMaxWait(30000);
            dataSource.setConnectionErrorRetryAttempts(1);
            dataSource.setBreakAfterAcquireFailure(true);
            return dataSource;
        });
    }

    private static String getUrl(ConnectInfo info) {
        String database = info.getDatabase() == null ? "" : info.getDatabase();
        switch (info.getType()) {
            case "sqlserver":
                return "jdbc:sqlserver://" + info.getHost() + ":" + info.getPort() + ";databaseName=" + database
                        + ";encrypt=false;trustServerCertificate=true";
            case "postgresql":
                // stringtype=unspecified lets the server cast text values (dates, decimals) to the column type
                return "jdbc:postgresql://" + info.getHost() + ":" + info.getPort() + "/" + database
                        + "?stringtype=unspecified" + (info.getSchema() == null ? "" : "&currentSchema=" + info.getSchema());
            default:
                return "jdbc:mysql://" + info.getHost() + ":" + info.getPort() + "/" + database
                        + "?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true";
        }
    }
}
