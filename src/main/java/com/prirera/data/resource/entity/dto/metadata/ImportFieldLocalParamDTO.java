/*
 * Per-import lookup caches shared by ImportFileInfoFieldParamDTO and ImportInfoItemParamDTO:
 * column lists by String key, data sources and structure providers by Long id, metadata types, and
 * a list of Long worker ids. Every member except metadataTypeList starts as an empty HashMap or
 * ArrayList, so a new instance can be filled without null checks.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class ImportFieldLocalParamDTO {

    /**
     * Empty HashMap per instance; HashMap is unsynchronized, so several threads writing at once
     * need outside locking.
     */
    private Map<String, List<DBColumnDTO>> columnListMap = new HashMap<>();

    private Map<Long, DataSourceVO> dataSourceMap = new HashMap<>();

    private Map<Long, DataStructProvider> providerMap = new HashMap<>();

    /**
     * Only member without a default, so it stays null until a setter runs.
     */
    private List<MetadataTypeVO> metadataTypeList;

    /**
     * Empty ArrayList per instance, ready for adds.
     */
    private List<Long> workerIdList = new ArrayList<>();
}
