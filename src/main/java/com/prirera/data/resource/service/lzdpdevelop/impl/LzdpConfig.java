/*
 * Binds the data-center.lzdp settings into a tree of plain objects that records, for each platform
 * (apply, collection, manage), whether table auth features and spatial tables are enabled. Spring
 * fills it through the setters using relaxed names, for example
 * data-center.lzdp.table-select-plat-collection.spatial-table=true. @RefreshScope lets the bean be
 * rebuilt when configuration is refreshed. Any section left out of the configuration stays null
 * and any flag left out stays false, so readers must check each level for null.
 */
package com.prirera.data.resource.service.lzdpdevelop.impl;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "data-center")
@RefreshScope
public class LzdpConfig {

    /**
     * Root of the bound tree; it stays null when no data-center.lzdp keys are configured.
     */
    private PlatformConfig lzdp;

    public PlatformConfig getLzdp() {
        return lzdp;
    }

    public void setLzdp(PlatformConfig lzdp) {
        this.lzdp = lzdp;
    }

    /**
     * Nested types are static so the binder can create them with their implicit no-arg
     * constructors.
     */
    public static class PlatformConfig {

        /**
         * The apply platform adds an index-analysis flag and nests its table settings one level
         * deeper, under special-database.
         */
        private ApplyTableConfig tableSelectPlatApply;

        /**
         * The collection and manage platforms use the TableConfig shape directly.
         */
        private TableConfig tableSelectPlatCollection;

        private TableConfig tableSelectPlatManage;

        public ApplyTableConfig getTableSelectPlatApply() {
            return tableSelectPlatApply;
        }

        public void setTableSelectPlatApply(ApplyTableConfig tableSelectPlatApply) {
            this.tableSelectPlatApply = tableSelectPlatApply;
        }

        public TableConfig getTableSelectPlatCollection() {
            return tableSelectPlatCollection;
        }

        public void setTableSelectPlatCollection(TableConfig tableSelectPlatCollection) {
            this.tableSelectPlatCollection = tableSelectPlatCollection;
        }

        public TableConfig getTableSelectPlatManage() {
            return tableSelectPlatManage;
        }

        public void setTableSelectPlatManage(TableConfig tableSelectPlatManage) {
            this.tableSelectPlatManage = tableSelectPlatManage;
        }

        /**
         * Auth settings for the data table and the resource table are bound separately, plus a
         * flag for spatial tables.
         */
        public static class TableConfig {
            private DataTableConfig dataTable;

            private ResourceTableConfig resourceTable;

            private boolean spatialTable;

            public DataTableConfig getDataTable() {
                return dataTable;
            }

            public void setDataTable(DataTableConfig dataTable) {
                this.dataTable = dataTable;
            }

            public ResourceTableConfig getResourceTable() {
                return resourceTable;
            }

            public void setResourceTable(ResourceTableConfig resourceTable) {
                this.resourceTable = resourceTable;
            }

            public boolean isSpatialTable() {
                return spatialTable;
            }

            public void setSpatialTable(boolean spatialTable) {
                this.spatialTable = spatialTable;
            }
        }

        /**
         * DataTableConfig and ResourceTableConfig have identical content; they differ only in
         * which key they are bound from.
         */
        public static class DataTableConfig {
            private AuthConfig auth;


            public AuthConfig getAuth() {
                return auth;
            }

            public void setAuth(AuthConfig auth) {
                this.auth = auth;
            }
        }

        public static class ResourceTableConfig{
            private AuthConfig auth;


            public AuthConfig getAuth() {
                return auth;
            }

            public void setAuth(AuthConfig auth) {
                this.auth = auth;
            }
        }

        /**
         * Bound from table-select-plat-apply; special-database is typed TableConfig, so its keys
         * follow the TableConfig layout.
         */
        public static class ApplyTableConfig {
            private TableConfig specialDatabase;

            private boolean indexAnalysis;

            public TableConfig getSpecialDatabase() {
                return specialDatabase;
            }

            public void setSpecialDatabase(TableConfig specialDatabase) {
                this.specialDatabase = specialDatabase;
            }

            public boolean isIndexAnalysis() {
                return indexAnalysis;
            }

            public void setIndexAnalysis(boolean indexAnalysis) {
                this.indexAnalysis = indexAnalysis;
            }
        }

        /**
         * Holds the same three settings as TableConfig: data-table auth, resource-table auth and
         * the spatial-table flag.
         */
        public static class SpecialDatabase {
            private DataTableConfig dataTable;
            private ResourceTableConfig resourceTable;
            private boolean spatialTable;

            public DataTableConfig getDataTable() {
                return dataTable;
            }

            public void setDataTable(DataTableConfig dataTable) {
                this.dataTable = dataTable;
            }

            public ResourceTableConfig getResourceTable() {
                return resourceTable;
            }

            public void setResourceTable(ResourceTableConfig resourceTable) {
                this.resourceTable = resourceTable;
            }

            public boolean isSpatialTable() {
                return spatialTable;
            }

            public void setSpatialTable(boolean spatialTable) {
                this.spatialTable = spatialTable;
            }
        }

        /**
         * Two independent switches, enable-history and enable-table; each defaults to false when
         * its key is absent.
         */
        public static class AuthConfig {
            private boolean enableHistory;

            public boolean isEnableHistory() {
                return enableHistory;
            }

            public void setEnableHistory(boolean enableHistory) {
                this.enableHistory = enableHistory;
            }

            private boolean enableTable;


            public boolean isEnableTable() {
                return enableTable;
            }

            public void setEnableTable(boolean enableTable) {
                this.enableTable = enableTable;
            }
        }
    }


}
