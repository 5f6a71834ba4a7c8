package com.prirera.dcbase.sysfield;

import com.prirera.data.center.entity.dto.databasestruct.SysFieldDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the maker's library class com.prirera.dcbase.sysfield.SysFieldHelper: only the members this service calls.
 * Names, types and Chinese names of the lzdc_sys_* system columns (see BaseFieldConfig). Names are lower case; the
 * contains checks ignore case.
 */
public class SysFieldHelper {

    public static String getBaseSysFieldName(BaseSysFieldEnum field) {
        return BaseFieldConfig.BASE_SYS_FIELDS.get(field).name;
    }

    /**
     * The standard data type name of the column ("Long", "Int", "String", "DateTime").
     */
    public static String getBaseSysFieldTypeName(BaseSysFieldEnum field) {
        return BaseFieldConfig.BASE_SYS_FIELDS.get(field).typeName;
    }

    public static SysFieldDTO getBaseSysField(BaseSysFieldEnum field) {
        SysFieldDTO sysField = new SysFieldDTO();
        sysField.setFieldName(getBaseSysFieldName(field));
        return sysField;
    }

    public static Map<BaseSysFieldEnum, SysFieldDTO> getBaseSysFields() {
        Map<BaseSysFieldEnum, SysFieldDTO> fields = new EnumMap<>(BaseSysFieldEnum.class);
        for (BaseSysFieldEnum field : BaseFieldConfig.BASE_SYS_FIELDS.keySet()) {
            fields.put(field, getBaseSysField(field));
        }
        return fields;
    }

    public static String getFileSysFieldName(FileSysFieldEnum field) {
        return BaseFieldConfig.FILE_SYS_FIELDS.get(field);
    }

    public static Map<FileSysFieldEnum, SysFieldDTO> getFileSysFields() {
        Map<FileSysFieldEnum, SysFieldDTO> fields = new EnumMap<>(FileSysFieldEnum.class);
        for (Map.Entry<FileSysFieldEnum, String> entry : BaseFieldConfig.FILE_SYS_FIELDS.entrySet()) {
            SysFieldDTO sysField = new SysFieldDTO();
            sysField.setFieldName(entry.getValue());
            fields.put(entry.getKey(), sysField);
        }
        return fields;
    }

    /**
     * Column name -> Chinese name of the system columns of a business table.
     */
    public static Map<String, String> getSysFieldCnNameMap() {
        Map<String, String> cnNames = new HashMap<>();
        for (BaseFieldConfig.SysField field : BaseFieldConfig.BASE_SYS_FIELDS.values()) {
            cnNames.put(field.name, field.cnName);
        }
        return cnNames;
    }

    /**
     * Whether the name is a system column of a business table.
     */
    public static boolean sysFieldContains(String fieldName) {
        return fieldName != null && BaseFieldConfig.BASE_SYS_FIELDS.values().stream()
                .anyMatch(field -> field.name.equalsIgnoreCase(fieldName));
    }

    /**
     * Whether the name is a system column of a file table.
     */
    public static boolean fileSysFieldContains(String fieldName) {
        return fieldName != null && BaseFieldConfig.FILE_SYS_FIELDS.values().stream()
                .anyMatch(name -> name.equalsIgnoreCase(fieldName));
    }
}
