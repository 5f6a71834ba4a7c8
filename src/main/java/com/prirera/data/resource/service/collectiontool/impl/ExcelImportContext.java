/*
 * Holds the state for one Excel template import: the template, its sheets, a map of per-sheet
 * configuration, caller identity and the resource category. It also keeps three maps keyed by
 * entity id, which are handed to SimpleCacheUtil.cacheGet together with a loader for metadata
 * lookups. The constructor resolves a metadata DAO from the platform code once. After
 * construction, only the reader parameters and the category can be replaced.
 */
package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.core.entity.vo.login.LoginVO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelReaderParameter;
import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityRelationsPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.util.SimpleCacheUtil;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelImportContext {

    //某sheet页对应的导入配置项
    //key为sheet Po，value为sheet详细配置信息
    private final Map<ExcelSheetPO, ExcelSheetConfigDTO> configSource = new HashMap<>();

    //excel模板po
    private final ExcelTemplatePO excelTemplatePo;

    //sheetpo集合
    private final List<ExcelSheetPO> excelSheetPoList;

    //是否按照目录id的方式导入
    private final Boolean isByDirectoryIdImport;

    private final String platCode;

    private final String tokenId;

    private final LoginVO loginInfo;

    /**
     * Not final, unlike the other identity fields, because setDataResourceCategory may change it
     * after construction.
     */
    private Integer dataResourceCategory;

    private final Long userId;

    /**
     * There is one map per lookup kind, and each is keyed only by entity id.
     */
    private final Map<Long, List<MetadataEntityInfoItemPO>> entityInfoItemsCache = new HashMap<>();
    private final Map<Long, List<MetadataEntityRelationsPO>> entityParentRelationsCache = new HashMap<>();
    private final Map<Long, MetadataEntityPO> entityCache = new HashMap<>();

    private final IMetadataDao metadataDao;

    private ExcelReaderParameter excelReaderParams;

    public ExcelImportContext(ExcelTemplatePO excelTemplatePo,
                              List<ExcelSheetPO> excelSheetPoList,
                              Boolean isByDirectoryIdImport,
                              String platCode,
                              String tokenId,
                              LoginVO loginInfo,
                              Integer dataResourceCategory,
                              Long userId) {
        this.excelTemplatePo = excelTemplatePo;
        this.excelSheetPoList = excelSheetPoList;
        this.isByDirectoryIdImport = isByDirectoryIdImport;
        this.platCode = platCode;
        this.tokenId = tokenId;
        this.loginInfo = loginInfo;
        this.dataResourceCategory = dataResourceCategory;
        this.userId = userId;
        // The DAO is chosen by platform code at construction time, so every
        // getParentRelationsByEntityId call on this context uses that one platform's DAO.
        this.metadataDao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
    }


    /**
     * The map key is the entity id alone; category, platform code and token reach only the loader,
     * which calls MetadataManager.
     */
    public List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(Long entityId, Integer dataResourceCategory, String platCode, String tokenId) {
        return SimpleCacheUtil.cacheGet(entityInfoItemsCache, entityId, () -> MetadataManager.getEntityInfoItemsByEntityId(entityId, dataResourceCategory, platCode, tokenId));
    }

    /**
     * Same pattern as the info-item lookup, using entityCache and
     * MetadataManager.selectEntityByEntityId.
     */
    public MetadataEntityPO selectEntityByEntityId(Long entityId, Integer dataResourceCategory, String platCode, String tokenId) {
        return SimpleCacheUtil.cacheGet(entityCache, entityId, () -> MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId));
    }

    /**
     * Keyed by entity id; the loader queries metadataDao directly instead of going through
     * MetadataManager, and passes it only the id.
     */
    public List<MetadataEntityRelationsPO> getParentRelationsByEntityId(Long entityId, Integer dataResourceCategory) {
        return SimpleCacheUtil.cacheGet(entityParentRelationsCache, entityId, () -> metadataDao.getParentRelationsByEntityId(entityId));
    }

    public ExcelReaderParameter getExcelReaderParams() {
        return excelReaderParams;
    }

    public void setExcelReaderParams(ExcelReaderParameter excelReaderParams) {
        this.excelReaderParams = excelReaderParams;
    }

    /**
     * Returns the mutable map itself, not a copy, so entries a caller writes land in this context.
     */
    public Map<ExcelSheetPO, ExcelSheetConfigDTO> getConfigSource() {
        return configSource;
    }

    public ExcelTemplatePO getExcelTemplatePo() {
        return excelTemplatePo;
    }

    public List<ExcelSheetPO> getExcelSheetPoList() {
        return excelSheetPoList;
    }

    public Boolean getByDirectoryIdImport() {
        return isByDirectoryIdImport;
    }

    public String getPlatCode() {
        return platCode;
    }

    public String getTokenId() {
        return tokenId;
    }

    public LoginVO getLoginInfo() {
        return loginInfo;
    }

    public Integer getDataResourceCategory() {
        return dataResourceCategory;
    }

    /**
     * Replacing the category here leaves existing entries in the three lookup maps as they were.
     */
    public void setDataResourceCategory(Integer dataResourceCategory) {
        this.dataResourceCategory = dataResourceCategory;
    }

    public Long getUserId() {
        return userId;
    }
}
