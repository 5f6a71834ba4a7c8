package com.prirera.data.resource.service.metadata.impl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.entity.dto.metadata.ImportFieldLocalParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.TableInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.resources.IResFileInfoTable;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.StringUtils;

/**
 * With refresh scope the bean is rebuilt on a configuration refresh, so primaryKeyMode picks up a
 * changed value.
 */
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {


    @Autowired
    HistoryTableManager historyTableManager;

    /**
     * The value is compared to the GUID mode. Any other value is treated as the bigint key mode.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * Copy tables and data tables get different wording, and the database instance id is added
     * only when the entity has a data source id.
     */
    private static void buildLogMsg(LogDTO logDTO, ResAndDataEntityDTO metadataEntity, ResAndDataDirectoryDTO metadataDirectory) {
        if (Objects.equals(DCConst.MetadataDirectoryType.COPY_TABLE, metadataDirectory.getDirectoryType())) {

            if(metadataEntity.getDataSourceId()!=null){
                logDTO.setMsg("添加副本表"
                        + " 副本表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",副本表名称:【" + metadataEntity.getEntityName() + "】"
                        + ",数据库实例ID:【"+metadataEntity.getDataSourceId()+"】");
            } else {

                logDTO.setMsg("添加副本表"
                        + " 副本表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",副本表名称:【" + metadataEntity.getEntityName() + "】");
            }

        } else {

            if(metadataEntity.getDataSourceId()!=null){
                logDTO.setMsg("添加数据表"
                        + " 数据表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",数据表名称:【" + metadataEntity.getEntityName() + "】"
                        + ",数据库实例ID:【"+metadataEntity.getDataSourceId()+"】");

            }else{

                logDTO.setMsg("添加数据表"
                        + " 数据表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",数据表名称:【" + metadataEntity.getEntityName() + "】");
            }
        }
    }

    @Override
    public ResultEntity<List<DirectoryTreeVO>> importMetadataEntity(ImportMetadataEntityDTO importMetadataEntityDTO, String platCode, String tokenId) {
        //成功后界面显示目录数据
        List<DirectoryTreeVO> directoryTreeListVO =new ArrayList<>();
        ImportFieldLocalParamDTO importInfoItemLocalParamDTO = new ImportFieldLocalParamDTO();
        //检查表是否一致，是否有相同表名的
        ResultEntity<String> checkMsg = checkTable(importMetadataEntityDTO.getTableInfos());
        // A code of 0 means success. Any other code is passed back to the caller with its message.
        if (!(0 == checkMsg.getCode())) {
            return ResultEntity.errorMessage(checkMsg.getCode(),checkMsg.getMsg());
        }
        DataSourceVO dataSourceVO =  new DataSourceVO();
        ResAndDataDirectoryDTO parentDirectory = new ResAndDataDirectoryDTO();
        // The parent directory, data source and local params are created empty here and handed to
        // this check. Later steps read the data source id and type from them.
        ResultEntity<String> msg = checkDirectoryAndDataSource(parentDirectory, dataSourceVO, importMetadataEntityDTO, importInfoItemLocalParamDTO, platCode);
        if (!(0 == msg.getCode())) {
            return ResultEntity.errorMessage(msg.getCode(),msg.getMsg());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        // The provider lookup takes a DTO, so the validated VO's properties are copied over.
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);


        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);

        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }

        DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();

        // The provider is cached by data source id in the local params so later steps can reuse
        // it.
        importInfoItemLocalParamDTO.getProviderMap().put(dataSourceVO.getId(), dataStructProvider);
        // The lookup's result minus one is the base order passed to assembleTempDirectory together
        // with i.
        int maxDirectoryOrder = getMaxDirectoryOrderByDirectoryId(importMetadataEntityDTO.getParentDirectoryId(), importMetadataEntityDTO.getSpecialDatabaseId(), importMetadataEntityDTO.getDataResourceCategory(), platCode) - 1;

        int i = 0;
        ImportInfoItemParamDTO importInfoItemParamDTO =null;
        for (TableInfoDTO tableInfo : importMetadataEntityDTO.getTableInfos()) {
            // For postgresql the schema always comes from the data source, overriding any schema
            // given for the table, before the structure is read.
            if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("postgresql")) {
                tableInfo.setSchemaName(dataSourceDTO.getDbSchema());
            }

            List<DBColumnDTO> columnList = dataStructProvider.getEntityDbTableStruct(tableInfo.getTableName(), tableInfo.getSchemaName(),null);
            // Column lists are cached under "<dataSourceId>_<tableName>". For example, source 12
            // and table orders give "12_orders".
            importInfoItemLocalParamDTO.getColumnListMap().put(dataSourceVO.getId() + "_" + tableInfo.getTableName(), columnList);
            // Checks run per table inside the loop. An error returns at once, but tables handled
            // in earlier iterations have already been imported and logged.
            ResultEntity<Boolean> isAllowImportRet = checkImport(dataStructProvider, importMetadataEntityDTO, dataSourceVO, columnList, tableInfo);
            if (isAllowImportRet.getCode() != 0) {
                return ResultEntity.errorMessage(isAllowImportRet.getCode(), isAllowImportRet.getMsg());
            }

            //组合 目录数据
            MetadataDirectoryPO tempDirectory = assembleTempDirectory(importMetadataEntityDTO, parentDirectory, tableInfo.getTableName(), maxDirectoryOrder, i);
            // The tree nodes are copied from each assembled directory. They are returned only if
            // every table imports without error.
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            BeanUtils.copyProperties(tempDirectory, directoryTreeVO);
            directoryTreeListVO.add(directoryTreeVO);

            //组合 根据表获取属性等数据 存储实例化数据
            importInfoItemParamDTO =
                    assembleImportInfoItemParam(importMetadataEntityDTO,
                            tableInfo, tempDirectory, columnList, importInfoItemLocalParamDTO);


            // 将目录添加到叶子目录信息
            ResultEntity importInfoItemRet
                    = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(importMetadataEntityDTO.getPlatCode(), IInfoItemSync.class))
                    .importInfoItem(importInfoItemParamDTO, importMetadataEntityDTO.getPlatCode(), tokenId);
            if (!importInfoItemRet.getCode().equals(0)) {
                return importInfoItemRet;
            }

            // The log entry is written only after importInfoItem succeeds for this table.
            importMetadataEntityLog(importMetadataEntityDTO, tableInfo.getTableName(), tokenId);

            // 如果是数据资源，需要创建文件信息表的数据以及物理文件表
            if (DCConst.DataResourceCategory.RES.equals(importMetadataEntityDTO.getDataCategory())) {
                ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(tempDirectory.getDirectoryId(), platCode, importMetadataEntityDTO.getDataCategory());
                ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(tempDirectory.getDirectoryId(),importMetadataEntityDTO.getDataCategory(),importMetadataEntityDTO.getPlatCode(),tokenId);
                resAndDataEntityDTO.setEntityCode((String)WorkerId.getNextId(String.class));
                ResultEntity<Long> addFieldFileInfoTable = addFieldFileInfoTable(resAndDataEntityDTO, importMetadataEntityDTO.getDataCategory(),platCode, tokenId);
                resAndDataDirectoryDTO.setFileTableId(addFieldFileInfoTable.getObj());
                MetadataManager.updateMetadataDirectory(resAndDataDirectoryDTO,platCode,DCConst.DataResourceCategory.RES);

                ((IResFileInfoTable) ServiceUtil.getResFileInfoTableManager(platCode,IResFileInfoTable.class)).createResTableToDb(addFieldFileInfoTable.getObj(),tokenId);
            }


            //导入视图不保存历史表
            if (!DCConst.MetadataDirectoryType.VIEW.equals(importMetadataEntityDTO.getImportType())) {
                historyTableManager.saveHistoryTable(dataStructProvider, (Long) importInfoItemRet.getObj(),
                        tableInfo.getTableName(), importMetadataEntityDTO.getPlatCode(), tokenId,importMetadataEntityDTO.getDataCategory());
            }

        }
        return ResultEntity.successMessage(directoryTreeListVO);
    }

    /**
     * The checks run in a fixed order and the first failure is returned. Views skip the data and
     * primary key checks but still go through the directory, entity name and history table name
     * checks.
     */
    public ResultEntity<Boolean> checkImport(DataStructProvider dataStructProvider, ImportMetadataEntityDTO importMetadataEntityDTO, DataSourceVO dataSourceVO, List<DBColumnDTO> columnList, TableInfoDTO tableInfo) {

        List<Map<String, Object>> pkDataList = dataStructProvider.getTableConstraintIndexName(tableInfo.getTableName(), "pk");

        boolean isPk = checkDBID(pkDataList, columnList, dataSourceVO.getType());
        if (!importMetadataEntityDTO.getImportType().equals(DCConst.MetadataDirectoryType.VIEW)) {
            ResultEntity<Boolean> isAllowImportRet = isAllowImport(columnList, dataStructProvider, tableInfo,isPk,pkDataList);
            if (isAllowImportRet != null) {
                return isAllowImportRet;
            }
        }
        ResultEntity<Boolean> checkExistsDirectory = checkExistsDirectory(tableInfo, importMetadataEntityDTO.getImportType(), importMetadataEntityDTO.getDataResourceCategory(), importMetadataEntityDTO.getSpecialDatabaseId(), importMetadataEntityDTO.getPlatCode());
        if (!(0 == checkExistsDirectory.getCode())) {
            return checkExistsDirectory;
        }
        ResultEntity<Boolean> checkEntityNameExist = checkEntityNameExist(tableInfo, importMetadataEntityDTO.getImportType(), importMetadataEntityDTO);
        if (!(0 == checkEntityNameExist.getCode())) {
            return checkEntityNameExist;
        }

        // The history table name is checked against this manager's default code as a data table,
        // so a clash fails the import before anything is written.
        ResultEntity<Boolean> checkHistoryTableName = historyTableManager.checkHistoryTableName(dataStructProvider, tableInfo.getTableName(), true, getDefaultCode(), DCConst.TableType.DATATABLE);
        if (!(0 == checkHistoryTableName.getCode())) {
            return checkHistoryTableName;
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns null when the table may be imported and an error result otherwise. The caller treats
     * null as a pass.
     */
    private ResultEntity<Boolean> isAllowImport(List<DBColumnDTO> columnList, DataStructProvider dataStructProvider, TableInfoDTO tableInfo,boolean isPk, List<Map<String, Object>> pkDataList) {


        Boolean isExistData = dataStructProvider.isExistData(tableInfo.getTableName());
        // A table that already holds rows is accepted only if it has a DBID column that checkDBID
        // accepted as the primary key. Rows without a DBID column are always rejected.
        if (isExistData) {
            boolean isImport = false;
            for (DBColumnDTO dbColumn : columnList) {
                if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(dbColumn.getColumnName())) {
                    if (!isPk) {
                        String dbid = SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID);
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_HAS_DATA_DB_ID_NO_PRIMARY_KEY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_HAS_DATA_DB_ID_NO_PRIMARY_KEY.getMessage(), tableInfo.getTableName(), dbid, dbid));
                    } else {
                        isImport = true;
                        break;
                    }
                }
            }
            if (!isImport) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_HAS_DATA_NO_IMPORT.getCode(), "表【" + tableInfo.getTableName() + "】中有数据，无法导入");
            }
        }

        // Under the "Collection" default code, a table without a primary key constraint cannot be
        // imported at all.
        if (getDefaultCode().equals("Collection")) {
            if (null == pkDataList || pkDataList.isEmpty()) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_IMPORT.getCode(), "表【" + tableInfo.getTableName() + "】中没有主键，不能导入");
            }
        }


        StringBuilder errorFieldNames = new StringBuilder();
        for (DBColumnDTO col : columnList) {
            // A primary key column is rejected when its name matches a file system field, unless
            // it is the file DBID field itself.
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(col.getColumnName()) &&(DCConst.TRUE.equals(col.getIsPrimaryKey()) && SysFieldHelper.fileSysFieldContains(col.getColumnName().toLowerCase()))) {
                if (StringUtils.hasText(errorFieldNames.toString())) {
                    // Rejected names are joined with "、", so columns a and b are reported as
                    // "a、b".
                    errorFieldNames.append("、");
                }
                errorFieldNames.append(col.getColumnName());
            }
        }
        if (StringUtils.hasText(errorFieldNames.toString())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + errorFieldNames.toString() + "】为主键时不能和文件表内置字段相同");
        }

        return null;
    }


    /**
     * Returns true only when the DBID column exists, appears among the primary key constraint
     * columns, and has the type the key mode expects. In GUID mode the length is appended, so a dm
     * column of type varchar with length 36 becomes "varchar(36)". In any other mode the bare type
     * must be "bigint".
     */
    private boolean checkDBID(List<Map<String, Object>> pkDataList, List<DBColumnDTO> columnList, String dbType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);//GUID
        // Only the first column whose name equals the DBID system field, ignoring case, is
        // checked.
        columnList = columnList.stream().filter(s -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(s.getColumnName())).collect(Collectors.toList());
        if (null == columnList || columnList.isEmpty()) {
            return false;
        }
        DBColumnDTO columnDTO = columnList.get(0);
        StringBuilder columnType = new StringBuilder(columnDTO.getDataType());
        if (isGuid) {
            columnType.append("(").append(columnDTO.getDataLength()).append(")");
        }

        for (Map map : pkDataList) {
            if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(map.get("columnName").toString())) {
                if (dbType.equals("postgresql")) {
                    if (isGuid && "character varying(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else if (dbType.equals("kingbase")) {
                    if (isGuid && "character(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else if (dbType.equals("dm")) {
                    if (isGuid && "varchar(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else if (dbType.equals("sqlserver")) {
                    if (isGuid && "nvarchar(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else {
                    if (isGuid && "char(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * An entity with the same table name in this platform and resource category blocks the import,
     * and the error wording depends on the import type.
     */
    private ResultEntity<Boolean> checkEntityNameExist(TableInfoDTO tableInfo, Integer type, ImportMetadataEntityDTO importMetadataEntityDTO) {
        if (MetadataManager.checkEntityTableNameExist(tableInfo.getTableName(),
                importMetadataEntityDTO.getPlatCode(),
                importMetadataEntityDTO.getDataResourceCategory(),
                importMetadataEntityDTO.getTokenId())) {
            return assembleResultEntity(tableInfo.getTableName(), type);
        }
        return ResultEntity.successMessage(null);
    }


    /**
     * The view wording takes precedence. Under the "Manage" default code every non-view duplicate
     * is reported as a data resource. Otherwise copy tables and data tables get their own wording.
     */
    private ResultEntity<Boolean> assembleResultEntity(String tableName, Integer type) {
        if (DCConst.MetadataDirectoryType.VIEW.equals(type)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_VIEW_EXISTS_NO_IMPORT.getCode(), "视图【" + tableName + "】已经存在，不能重复导入");
        }
        if ("Manage".equals(getDefaultCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_EXISTS_NO_IMPORT.getCode(), "数据资源【" + tableName + "】已经存在，不能重复导入");
        }
        if (DCConst.MetadataDirectoryType.COPY_TABLE.equals(type)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_NO_IMPORT.getCode(), "副本表【" + tableName + "】已经存在，不能重复导入");
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_NO_IMPORT.getCode(), "数据表【" + tableName + "】已经存在，不能重复导入");
    }


    /**
     * The inner check must return true for the import to go on. A false result is reported with
     * the same "already exists" error as a duplicate entity name.
     */
    private ResultEntity<Boolean> checkExistsDirectory(TableInfoDTO tableInfo, Integer type, Integer dataResourceCategory, Long specialDatabaseId, String platCode) {
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        metadataDirectoryDTO.setDirectoryType(type);
        metadataDirectoryDTO.setDirectoryName(tableInfo.getTableName());
        metadataDirectoryDTO.setDataResourceCategory(dataResourceCategory);
        metadataDirectoryDTO.setSpecialDatabaseId(specialDatabaseId);
        metadataDirectoryDTO.setPlatCode(platCode);
        boolean checkExistsDirectory = checkExistsDirectory(metadataDirectoryDTO).getObj();
        if (!checkExistsDirectory) {
            return assembleResultEntity(tableInfo.getTableName(), type);
        }
        return ResultEntity.successMessage(null);
    }

}
