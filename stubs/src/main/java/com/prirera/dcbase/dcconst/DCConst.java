package com.prirera.dcbase.dcconst;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the maker's library class com.prirera.dcbase.dcconst.DCConst: only the members this service calls.
 */
public class DCConst {

    /** Integer flags: compared with Integer properties, also the success code of a ResultEntity (FALSE). */
    public static final Integer TRUE = 1;

    public static final Integer FALSE = 0;

    /** Platform code (as in getDefaultCode()) -> platform number, e.g. the tablePlatCode of the monitor tables. */
    public static final Map<String, Integer> PLAT_CODE_MAP;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("Collection", 0);
        map.put("Manage", 1);
        map.put("Apply", 2);
        map.put("Standard", 3);
        PLAT_CODE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The platform's own tables, left out when the tables of the Collection database are listed:
     * every table that db/mysql/schema.sql creates.
     */
    public static final List<String> COLLECTIONTABLELIST = Collections.unmodifiableList(readSchemaTables());

    /** LZDP platform api code -> path under data-center.site-request-url.lzdp-api. */
    public static final Map<String, String> LZDP_API;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("dataSourceList", "lzdp/api/dataSource/list");
        map.put("tableList", "lzdp/api/table/list");
        map.put("tableData", "lzdp/api/table/data");
        LZDP_API = Collections.unmodifiableMap(map);
    }

    private static List<String> readSchemaTables() {
        List<String> tables = new ArrayList<>();
        try (InputStream in = DCConst.class.getClassLoader().getResourceAsStream("db/mysql/schema.sql")) {
            if (in == null) {
                return tables;
            }
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?`?(\\w+)`?",
                    Pattern.CASE_INSENSITIVE).matcher(sql);
            while (matcher.find()) {
                tables.add(matcher.group(1).toLowerCase());
            }
        } catch (IOException e) {
            throw new IllegalStateException("db/mysql/schema.sql can not be read", e);
        }
        return tables;
    }

    public enum ServerClientType {
        RESOURCE
    }

    /** Category of a directory, entity or field: data (metadata) or resource. */
    public static class DataResourceCategory {
        public static final Integer DATA = 0;
        public static final Integer RES = 1;
    }

    public static class DataResourceUseType {
        public static final Integer ENTITY = 0;
        public static final Integer FIELD = 1;
    }

    /** Category codes of the metadata classes in the standard service. */
    public static class MetadataCategory {
        public static final String DATA_ENTITY = "DataEntity";
        public static final String RES_ENTITY = "ResEntity";
    }

    public static class MetadataDirectoryType {
        public static final Integer DIRECTORY = 0;
        public static final Integer ITEM_INFO = 1;
        public static final Integer VIEW = 2;
        public static final Integer SPATIAL_TABLE = 3;
        public static final Integer COPY_TABLE = 4;
        /** Number of system fields of a file table: user field orders start after them. */
        public static final Integer SYSTEM_FILE_SIZE = 25;
    }

    /** Codes of the query model: operation type "=" and the field type of the filters built in code. */
    public static class MetadataInfoValue {
        public static final Integer EQUIVALENT = 20;
        public static final Integer FUZZY_QUERY = 10;
    }

    /** Table kinds, e.g. for the history-table switches. */
    public static class TableType {
        public static final String DATATABLE = "DataTable";
        public static final String FILETABLE = "FileTable";
        public static final String SPATIAL_TABLE = "SpatialTable";
    }

    /** Sync state of a field: 0 not in the physical table, 1 in it, 2 changed and to be checked. */
    public static class InfoItemStatus {
        public static final Integer NONE = 0;
        public static final Integer VERIFY = 2;
    }

    public static class FileFieldStatus {
        public static final Integer NONE = 0;
        public static final Integer VERIFY = 2;
    }

    /** 0 a plain field, 1 a compound field (a child entity, virtual). */
    public static class InfoItemType {
        public static final Integer NORMAL = 0;
        public static final Integer COMPOUND = 1;
    }

    public static class CodeTableState {
        public static final Integer HAVE_SEALED = 2;
    }

    /** Compared with data-center.primary-key-mode; any other value means snowflake ids. */
    public static class PrimaryKeyMode {
        public static final String GUID = "guid";
    }

    public static class VersionType {
        public static final Integer EDITABLE_VERSION = 0;
        public static final Integer PUBLISH_VERSION = 1;
    }

    /** Parent ids of the two top-level nodes of a directory tree, which have no directory row. */
    public static class TreeDirectType {
        public static final Long MANAGE = -1L;
        public static final Long VIEW = -2L;
    }

    public static class GroupKeyType {
        public static final String DATACENTER = "DataCenter";
    }

    public static class PlatInt {
        public static final String APPLY = "2";
    }

    /** Node types of a data source tree: database, schema, table. */
    public static class DirectoryType {
        public static final Integer DATABASE = 0;
        public static final Integer DATASCHEMA = 1;
        public static final Integer DATATABLE = 2;
    }

    public static class CreateTableModeType {
        public static final Integer AUTOMATICTABLE = 0;
        public static final Integer EXISTINGTABLE = 1;
    }

    public static class DataSyncDirectoryType {
        public static final Integer DIRECTORY = 0;
        public static final Integer TASK = 1;
    }

    public static class DataSyncTaskRunStatus {
        public static final Integer NOT_CONFIGURED = 0;
        public static final Integer NOT_STARTED = 1;
        public static final Integer IN_PROGRESS = 2;
        public static final Integer PAUSE_OPERATION = 3;
        public static final Integer TERMINATION = 4;
    }

    public static class DataSyncTaskStage {
        public static final Integer SNAPSHOT = 1;
        public static final Integer INCREMENT = 2;
    }

    public static class DataSyncJobType {
        public static final Integer DATA_SYNC = 0;
        public static final Integer RERUN_DIRTY_DATA = 1;
    }

    public static class DataSyncField {
        /** The delete-mode / sync-mark switch value that adds the system column. */
        public static final Integer START_SYNC_FIELD = 1;
        /** Fractional seconds of the added datetime column. */
        public static final Integer FILED_SIZE = 3;
    }

    public static class ImportType {
        public static final Integer APPEND = 0;
        public static final Integer COVER = 1;
    }

    public static class CollectionSource {
        public static final Integer FORM_FILLING = 1;
        public static final Integer EXCEL_COLLECTION = 2;
        public static final Integer DATA_EDITING = 3;
    }

    public static class SourceType {
        public static final String INTELLIGENT_CREATION = "intelligentCreation";
    }

    public static class AIAnalysisModel {
        public static final String CHAPTER_SPLITTING = "CHAPTER_SPLITTING";
        public static final String EXTRACT_OUTLINE = "EXTRACT_OUTLINE";
    }

    public static class StructuredStatusConstants {
        public static final Integer UNSTRUCTURED = 0;
        public static final Integer STRUCTURING_IN_PROGRESS = 1;
        public static final Integer STRUCTURED_SUCCESS = 2;
        public static final Integer STRUCTURED_FAILURE = 3;
        public static final Integer NOT_SUPPORTING = 4;
        public static final Integer SECTION_SUPPORTING = 5;
    }

    public static class RuleConfigSystemCode {
        /** Codes of the system rules that need a rule instance (their parameters) to be checked. */
        public static final List<String> NEED_CONFIG_RULES = Collections.unmodifiableList(Arrays.asList(
                "LENGTH_RANGE", "NUMBER_RANGE", "DATE_RANGE", "REGULAR_EXPRESSION"));
    }

    public static class ReportType {
        public static final Integer DIRECTORY = 0;
        public static final Integer REPORT = 1;
    }

    public static class MonitorCode {
        public static final Integer ABNORMAL_STATUS = 0;
        public static final Integer SUCCESS_STATUS = 1;
        /** Seconds before the next alarm SMS for the same interface or user. */
        public static final Integer EXPIRATION = 1800;
    }
}
