package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * DAOs are looked up by getDefaultCode(), so each concrete subclass decides which platform's
 * storage is used.
 */
@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IMetadataField metadataField;

    /**
     * Checks run in a fixed order, and the first failure is returned: primary key against built-in
     * names, duplicates in the request, null names, existing fields, database keywords, then
     * columns of the physical table.
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUse( BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO ) {

        // 如果存在选择表 则进行同名校验
        if ( !StringUtils.isEmpty( batchCheckDataItemNameParamDTO.getEntityId() ) ) {
            // 获取操作的文件表
            FileInfoTablePO entity = ServiceUtil.getFileInfoTableDao( this.getDefaultCode(), IFileInfoTableDao.class )
                    .selectFileInfoTable( batchCheckDataItemNameParamDTO.getEntityId() );

            if ( entity != null ) {

                // 获取当前数据表的所有字段
                List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil
                        .getFileInfoFieldDao( this.getDefaultCode(), IFileInfoFieldDao.class )
                        .selectFileInfoFieldsByFileTableId( batchCheckDataItemNameParamDTO.getEntityId() );

                // 校验参数的元素是否在表中存在
                List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();

                //判断是否为数据更新,若只有一条数据，并且是主键则判断主键和文件表系统内置字段是否同名
                if ( 1 == checkDataItemNameListDTO.size()
                        && batchCheckDataItemNameParamDTO.getIsDataItemName()
                        && DCConst.TRUE.equals( checkDataItemNameListDTO.get( 0 ).getIsPrimaryKey() )
                        && checkFileInfoFieldNameIsFiledName( checkDataItemNameListDTO.get( 0 ).getDataItemName() )
                        && batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                    // This only applies when the request holds exactly one physical name, that
                    // item is a primary key, and the name is a built-in file-table field.
                    return ResultEntity.
                            errorMessage( StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(),
                                    "物理字段名称【" + checkDataItemNameListDTO.get( 0 ).getDataItemName() + "】为主键时不能和文件表内置字段相同" );
                }

                // 1、校验元素名称是否相同
                String dataItemName = checkFieldCode( checkDataItemNameListDTO );
                // Duplicate names inside the request itself are found case-insensitively before
                // any stored field is consulted.
                if ( !"".equals( checkFieldCode( checkDataItemNameListDTO ) ) ) {
                    if ( batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                        return ResultEntity
                                .errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                        "物理字段名称【" + dataItemName + "】已存在" );
                    } else {
                        return ResultEntity
                                .errorMessage( StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                                        "字段编码【" + dataItemName + "】已存在" );
                    }
                }

                // 2、校验元素名称是否和系统一致
                for ( CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO ) {
                    // A null name stops the whole batch, with a message that depends on whether
                    // physical names or field codes are checked.
                    if ( null == checkDataItemNameDTO.getDataItemName() ) {
                        if ( batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                            return ResultEntity.errorMessage(
                                    StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_NULL.getCode(),
                                    "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "不能为空" );
                        } else {
                            return ResultEntity.errorMessage(
                                    StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_IS_NULL.getCode(),
                                    "字段编码【" + checkDataItemNameDTO.getDataItemName() + "不能为空" );
                        }
                    }
                    // A name already used by another field of this file table is rejected.
                    if ( checkFieldCode( checkDataItemNameDTO.getInfoItemId(),
                            checkDataItemNameDTO.getDataItemName(), fileInfoFieldPOList, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsDataItemName() ) ) {
                        if ( batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                            return ResultEntity
                                    .errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                            "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在" );
                        } else {
                            return ResultEntity
                                    .errorMessage( StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                                            "字段编码【" + checkDataItemNameDTO.getDataItemName() + "】已存在" );
                        }
                    }
                    // The default dbType is written back into the request DTO, so later items and
                    // the caller see "mysql".
                    if ( null == batchCheckDataItemNameParamDTO.getDbType() ) {
                        batchCheckDataItemNameParamDTO.setDbType( "mysql" );
                    }
                    // Keyword checks only apply to physical names, using the keyword set of the
                    // given database type.
                    if ( batchCheckDataItemNameParamDTO.getIsDataItemName() && DBKeywordUtil.isDBKeyword( checkDataItemNameDTO.getDataItemName(),
                            batchCheckDataItemNameParamDTO.getDbType() ) ) {
                        return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(),
                                "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字" );
                    }
                }
                // The live table is only consulted when the file table is bound to a data source
                // and physical names are checked.
                if ( entity.getDataSourceId() != null && batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                    // 3、 在选择的文件中是否在原表中已存在
                    String result = checkFieldIsExist( checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources() );
                    if ( !"".equals( result ) ) {
                        return ResultEntity
                                .errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_EXIST_IN_DATABASE.getCode(),
                                        "物理字段名称【" + result + "】 在数据表中已存在" );
                    }
                }

            }
        }

        // A success result of false means no conflict was found. It is also returned when no
        // entityId is given or the table does not exist.
        return ResultEntity.successMessage( false );
    }

    /**
     * This overload always checks the physical field name as well.
     */
    @Override
    public ResultEntity<Boolean> checkFileInfoField( Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode ) {
        //默认校验字段名称
        return checkFileInfoField( fileTableId, oldFieldId, fieldCode, fieldOrder, fieldCnName, fieldName, platCode, true );
    }

    /**
     * 校验字段编码是否在表中存在
     *
     * @param fileTableId  文件表ID
     * @param oldFieldId   字段ID
     * @param fieldCode    字段编码
     * @param fieldOrder   字段顺序
     * @param fieldCnName  字段中文名
     * @param fieldName    字段名称
     * @param platCode     平台编码
     * @param checkByFieldName 是否按字段名称校验
     * @return 校验结果 true 数据存在 false 数据不存在
     */
    private ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode, Boolean checkByFieldName) {
        // The code check across tables only runs when a platform code is given. It is limited to
        // the data category of this file table.
        if ( !StringUtil.isEmpty( platCode ) ) {
            FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao( platCode, IFileInfoTableDao.class )
                    .selectFileInfoTable( fileTableId );
            if ( fileInfoTablePO != null ) {
                String isExistTable = checkInfoItemCodeIsExist( fieldCode, fileInfoTablePO.getDataCategory(), oldFieldId );
                if ( !"".equals( isExistTable ) ) {
                    return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_FIL_FIELD_CODE_EXIST.getCode(), "文件表【" + isExistTable + "】中" + "字段编码【" + fieldCode + "】已存在" );
                }


            }
        }

        // 获取当前数据表的所有字段
        List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao( platCode, IFileInfoFieldDao.class ).selectFileInfoFieldsByFileTableId( fileTableId );
        // Physical names are compared case-insensitively. The field with oldFieldId is excluded,
        // and a null oldFieldId excludes nothing.
        if ( checkByFieldName && fieldName != null && !CollectionUtils.isEmpty( fileInfoFieldPOList ) && fileInfoFieldPOList.stream().anyMatch( f -> fieldName.equalsIgnoreCase( f.getFieldName() ) && !f.getFieldId().equals( oldFieldId ) ) ) {
            return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_FIELD_NAME_EXIST.getCode(), "物理字段名称【" + fieldName + "】已存在" );

        }
        // Chinese names must match exactly, including case, to count as a duplicate.
        if ( fieldCnName != null && !CollectionUtils.isEmpty( fileInfoFieldPOList ) && fileInfoFieldPOList.stream().anyMatch( f -> fieldCnName.equals( f.getFieldCnName() ) && !f.getFieldId().equals( oldFieldId ) ) ) {
            return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(), "字段名称【" + fieldCnName + "】已存在" );

        }
        return ResultEntity.successMessage( false );
    }

    /**
     * 校验同一分类下是否存在编码重复
     *
     * @param fieldCode        字段编码
     * @param dataCategory     数据分类
     * @param updateByFieldId 更新的字段ID，校验时排除此ID
     * @return 存在时返回所在文件表的中文名称, 不存在时返回空字符串
     */
    private String checkInfoItemCodeIsExist( String fieldCode, Integer dataCategory, Long updateByFieldId ) {
        // An empty code never counts as a conflict.
        if ( StringUtils.isEmpty( fieldCode ) ) {
            return "";
        }
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao( this.getDefaultCode(), IFileInfoFieldDao.class );
        List<Long> fieldsByCode = fileInfoFieldDao.getFieldIdsByCodeAndCategory( fieldCode, dataCategory );
        // The field being updated is dropped so it does not collide with itself. This calls
        // remove(Object), which deletes the matching id rather than an index, and it needs a
        // mutable list from the DAO.
        if ( updateByFieldId != null && fieldsByCode.contains( updateByFieldId ) ) {
            fieldsByCode.remove( updateByFieldId );
        }
        if ( fieldsByCode.size() > 0 ) {
            // Only the first remaining match is used to name the table that already has this code.
            FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField( fieldsByCode.get( 0 ) );
            FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao( this.getDefaultCode(),
                    IFileInfoTableDao.class ).selectFileInfoTable( fileInfoFieldPO.getFileTableId() );
            return fileInfoTablePO.getFileTableCnName();

        }
        return "";
    }

    /**
     * 校验字段是否在表中存在
     *
     * @param checkDataItemNameListDTO 校验字段
     * @param entity                   文件表格
     * @return 存在时返回该字段名称, 不存在时返回空字符串
     */
    private String checkFieldIsExist( List<CheckDataItemNameDTO> checkDataItemNameListDTO, FileInfoTablePO entity, String tokenId, Integer dataResourceCategory ) {
        //数据源信息
        DataSourceVO dataSourceVO = null;
        if ( entity.getDataSourceId() != null ) {
            ResultEntity<DataSourceVO> dataSourceInfoById = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId( entity.getDataSourceId(), this.getDefaultCode() );
            dataSourceVO = dataSourceInfoById.getObj();
        }

        // With no data source or no provider, the result is "", which the caller treats as no
        // conflict.
        if ( dataSourceVO != null ) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties( dataSourceVO, dataSourceDTO );
            DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider( dataSourceDTO ).getObj();
            if ( dataBaseProvider != null ) {
                // Columns are read from the physical table named by the file table's
                // fileTableName.
                List<DBColumnDTO> columnDTOList = dataBaseProvider.getEntityDbTableStruct( entity.getFileTableName(), null );
                if ( null != columnDTOList && !columnDTOList.isEmpty() ) {
                    for ( DBColumnDTO columnDTO : columnDTOList ) {
                        //将数据表中真实存在的字段与传入字段对比
                        for ( CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO ) {
                            //根据主键查询主数据绑定信息
                            MetadataEntityInfoItemPO metadataEntityInfoItemPO = ServiceUtil.getMetadataDao( this.getDefaultCode(), IMetadataDao.class ).getItemInfoById( checkDataItemNameDTO.getInfoItemId() );
                            // A request item is skipped when its bound metadata item already has
                            // this name (case-insensitive) or has status TRUE. Only other items
                            // are checked against the live columns. The lookup runs once for every
                            // column and item pair.
                            if ( ( metadataEntityInfoItemPO != null && checkDataItemNameDTO.getDataItemName().equalsIgnoreCase( metadataEntityInfoItemPO.getDataItemName() ) ) || (metadataEntityInfoItemPO != null && DCConst.TRUE.equals(metadataEntityInfoItemPO.getInfoItemStatus()))) {
                                continue;
                            }
                            // A match against a real column is case-insensitive, and the first
                            // conflicting requested name is returned as given.
                            if ( columnDTO.getColumnName().equalsIgnoreCase( checkDataItemNameDTO.getDataItemName() ) ) {
                                return checkDataItemNameDTO.getDataItemName();
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 根据ID查询存储项下的字段
     *
     * @param infoItemId 存储项ID
     * @param tokenId tokenId
     * @param isRes 主数据/资源目录
     * @return MetadataEntityInfoItemPO 存储项下的字段
     */
    private MetadataEntityInfoItemPO getItemInfoById( Long infoItemId, String tokenId, Integer isRes ) {
        // A single id is wrapped in a list, and the first converted item is returned. An empty
        // lookup result makes get(0) throw IndexOutOfBoundsException.
        List<Long> ids = new ArrayList<>();
        ids.add( infoItemId );
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds( ids,isRes, this.getDefaultCode(), tokenId ).getObj();
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataField.metadataFieldToInfoItem( metadataFieldWithElementVOS ).get( 0 );
        return metadataEntityInfoItem;
    }

    /**
     * 校验字段是否在表中存在
     *
     * @param infoItemId           字段ID
     * @param dataItemName         符编码
     * @param fileInfoFieldPOList  文件表格字段信息
     * @param isDataItemName FALSE判断字段编码  TRUE判断物理字段名称
     * @return 校验结果 true 数据存在 false 数据不存在
     */
    private boolean checkFieldCode( Long infoItemId, String dataItemName, List<FileInfoFieldPO> fileInfoFieldPOList, String tokenId, boolean isDataItemName ) {
        // The first field whose name matches case-insensitively decides the result. The match is a
        // conflict unless infoItemId equals that field's id, and a null infoItemId is always a
        // conflict.
        for ( FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList ) {
            //文件表和主数据存在相同字段,并且关联相同主数据字段
            if ( fileInfoFieldPO.getFieldName().equalsIgnoreCase( dataItemName ) && infoItemId != null && infoItemId.equals( fileInfoFieldPO.getFieldId() ) ) {
                return false;
            }
            if ( fileInfoFieldPO.getFieldName().equalsIgnoreCase( dataItemName ) && infoItemId == null ) {
                return true;
            }
            if ( fileInfoFieldPO.getFieldName().equalsIgnoreCase( dataItemName ) && infoItemId != null ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验字段是否是系统已存在字段
     *
     * @param infoItemName 存储项字段
     * @return 校验结果 true 数据存在 false 数据不存在
     */
    private boolean checkFileInfoFieldNameIsFiledName( String infoItemName ) {
        // Built-in file-table field names are decided by SysFieldHelper.
        return SysFieldHelper.fileSysFieldContains( infoItemName );
    }

    /**
     * 校验前端传的数组中的字段是否重复
     *
     * @param checkDataItemNameDTOList 存储项字段
     * @return 重复时返回重复的字段名称, 不重复时返回空字符串
     */
    private String checkFieldCode( List<CheckDataItemNameDTO> checkDataItemNameDTOList ) {
        // Every item is compared with every other item, and null names are skipped. For ["Age",
        // "age"] the result is "Age".
        for ( int i = 0; i < checkDataItemNameDTOList.size(); i++ ) {
            String infoItemCode = checkDataItemNameDTOList.get( i ).getDataItemName();
            // 空名称由调用方单独校验
            if ( infoItemCode == null ) {
                continue;
            }
            //判断集合中是否存在相同编码
            for ( int j = 0; j < checkDataItemNameDTOList.size(); j++ ) {
                if ( j == i ) {
                    continue;
                }
                if ( infoItemCode.equalsIgnoreCase( checkDataItemNameDTOList.get( j ).getDataItemName() ) ) {
                    return infoItemCode;
                }
            }
        }
        return "";
    }

    /**
     * 数据元转换为文件表字段
     * @param metadataEntityDataItemList 实体数据项
     * @param fileInfoFieldPOList 源表字段
     * @param importDataItemDTO 基本信息
     */
    private void assembleFileInfoField( List<MetadataEntityDataItemVO> metadataEntityDataItemList, List<FileInfoFieldPO> fileInfoFieldPOList, ImportDataItemDTO importDataItemDTO ) {
        // The start order comes from the manager for the default code, and each imported field
        // then takes the next value.
        Integer maxOrder=((FileInfoFieldManager)ServiceUtil.getFileInfoFieldManager(this.getDefaultCode(), FileInfoFieldManager.class)).getNewFileInfoFieldOrder( importDataItemDTO.getEntityId()).getObj();
        //获取该文件表已存在的字段中文名称
        List<FileInfoFieldPO> oldAllFileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao( this.getDefaultCode(), IFileInfoFieldDao.class ).selectFileInfoFieldsByFileTableId( importDataItemDTO.getEntityId() );
        List<String> oldAllFileInfoFieldCnNames=oldAllFileInfoFieldPOList.stream().map( FileInfoFieldPO::getFieldCnName ).collect( Collectors.toList());

        for ( MetadataEntityDataItemVO metadataEntityDataItem : metadataEntityDataItemList ) {
            FileInfoFieldPO fileInfoFieldPO = new FileInfoFieldPO();
            // Each imported field gets a fresh id from WorkerId.
            fileInfoFieldPO.setFieldId( (Long) WorkerId.getNextId( Long.class ) );
            fileInfoFieldPO.setIsPrimaryKey( DCConst.FALSE );
            fileInfoFieldPO.setFileTableId( importDataItemDTO.getEntityId() );
            fileInfoFieldPO.setFieldOrder( maxOrder );
            fileInfoFieldPO.setDataItemId( metadataEntityDataItem.getDataItemId() );
            fileInfoFieldPO.setFieldCnName( metadataEntityDataItem.getDataItemCnName() );
            fileInfoFieldPO.setDescription( metadataEntityDataItem.getDescription() );
            fileInfoFieldPO.setFieldStatus( DCConst.FileFieldStatus.VERIFY );
            fileInfoFieldPO.setUserId( importDataItemDTO.getUserId() );
            fileInfoFieldPO.setOrganizationId( importDataItemDTO.getOrganizationId() );
            fileInfoFieldPO.setIsReference( DCConst.TRUE );
            fileInfoFieldPO.setFieldType( metadataEntityDataItem.getDataType() );
            fileInfoFieldPO.setFieldLength(metadataEntityDataItem.getDataLength());
            fileInfoFieldPO.setFieldScale(metadataEntityDataItem.getDataScale());
            fileInfoFieldPO.setIsSystem( DCConst.FALSE );
            fileInfoFieldPO.setIsDelete( DCConst.FALSE );
            fileInfoFieldPO.setIsRequired( DCConst.FALSE );
            fileInfoFieldPO.setShowInBrowse( DCConst.TRUE );
            fileInfoFieldPO.setShowInEdit( DCConst.TRUE );
            fileInfoFieldPO.setFieldName( metadataEntityDataItem.getDataItemName() );
            fileInfoFieldPO.setCreateTime( new Date() );
            fileInfoFieldPO.setUpdateTime( fileInfoFieldPO.getCreateTime() );
            fileInfoFieldPO.setDataRange( metadataEntityDataItem.getDataRange() );
            fileInfoFieldPO.setDataRangeConfig( metadataEntityDataItem.getData_range_config() );
            fileInfoFieldPO.setDataRule( metadataEntityDataItem.getDataRule() );
            fileInfoFieldPO.setDataRuleDescription( metadataEntityDataItem.getDataRuleDescription() );
            // This second status assignment replaces the VERIFY status set above, so imported
            // fields are stored with FALSE.
            fileInfoFieldPO.setFieldStatus(DCConst.FALSE );
            // The order saturates at Integer.MAX_VALUE instead of wrapping to a negative number. A
            // start of 5 gives 5, 6, 7 to three imported fields, while a start at MAX_VALUE gives
            // every later field that same order.
            maxOrder=maxOrder==Integer.MAX_VALUE?maxOrder:maxOrder+1;
            //文件表字段中文名称不为空
            if ( !StringUtils.isEmpty( fileInfoFieldPO.getFieldCnName() ) ) {
                //字段中文名称重复个数
                int repeatStrCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount( oldAllFileInfoFieldCnNames, fileInfoFieldPO.getFieldCnName() );
                // A non-zero repeat count is appended in parentheses, so a count of 1 turns 名称
                // into 名称(1).
                if ( repeatStrCount > 0 ) {
                    fileInfoFieldPO.setFieldCnName( fileInfoFieldPO.getFieldCnName() + "(" + repeatStrCount + ")" );
                }
                //用于本次的字段中文名叠加
                oldAllFileInfoFieldCnNames.add( fileInfoFieldPO.getFieldCnName() );
            }
            fileInfoFieldPOList.add( fileInfoFieldPO );
        }
    }

}
