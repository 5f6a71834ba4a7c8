package com.prirera.dcbase.historytable;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.dcbase.historytable.HistoryTableConfig: only the members this service calls.
 * The history-table (zipper table) switches per platform and table kind, bound from
 * data-center.history-table.{collection|manage|apply}.{data-table|file-table|spatial-table}.{enable-history|history-check}.
 * Every switch is off unless configured.
 */
@Data
@Component
@ConfigurationProperties(prefix = "data-center.history-table")
public class HistoryTableConfig {

    private TypeEnable collection = new TypeEnable();

    private TypeEnable manage = new TypeEnable();

    private TypeEnable apply = new TypeEnable();

    @Data
    public static class TypeEnable {

        private Enable dataTable = new Enable();

        private Enable fileTable = new Enable();

        private Enable spatialTable = new Enable();
    }

    @Data
    public static class Enable {

        private Boolean enableHistory = false;

        private Boolean historyCheck = false;
    }
}
