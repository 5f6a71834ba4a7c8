package com.prirera.data.resource.dao.collectiontool;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelDetailsPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelTemplatePO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

import java.util.List;
import java.util.Map;

/**
 * Collection tool tables: Excel templates (dc_excel_template), their sheets (dc_excel_sheet), import records
 * (dc_excel_details), form templates (dc_form_template) and temporary attachment files (dc_temp_file). SQL in
 * mapper/collectiontool/ICollectionToolDao.xml; the generic PO statements and the grid queries are built by
 * CollectionToolSqlProvider. Rows are deleted outright. A where argument is a condition built by ListDeleteUtil
 * (empty: every row).
 */
public interface ICollectionToolDao {

    /**
     * Inserts every property of the PO into its table ("dc_" + snake case of the PO name without "PO").
     */
    @InsertProvider(type = CollectionToolSqlProvider.class, method = "addEntity")
    Boolean addEntity(Object entity);

    /**
     * Updates every property of the PO (null ones to NULL) in the row of its key, the first declared property.
     */
    @UpdateProvider(type = CollectionToolSqlProvider.class, method = "updateEntity")
    Boolean updateEntity(Object entity);

    @DeleteProvider(type = CollectionToolSqlProvider.class, method = "delEntityById")
    Boolean delEntityById(@Param("id") Long id, @Param("type") Class<?> type);

    // ---------- Excel templates ----------

    /**
     * Filter, sort and page of the query model (column names); by template order without a sort.
     */
    @SelectProvider(type = CollectionToolSqlProvider.class, method = "getCollectionTemplates")
    List<ExcelTemplatePO> getCollectionTemplates(DCQueryModelDTO queryModelDTO);

    ExcelTemplatePO getCollectionTemplateById(Long templateId);

    /**
     * The templates of that exact name in the data category (any category for null).
     */
    List<ExcelTemplatePO> getCollectionTemplatesByName(@Param("templateName") String templateName,
                                                       @Param("dataCategory") Integer dataCategory);

    List<ExcelTemplatePO> getCollectionTemplatesByWhere(@Param("where") String where);

    /**
     * The order for a new template of the data category: the highest order plus 1, 1 when there is none.
     */
    Integer getExcelTemplateMaxOrder(Integer dataCategory);

    List<ExcelTemplatePO> getExcelTemplatesByIds(@Param("ids") List<Long> ids);

    /**
     * The templates having a sheet of the entity.
     */
    List<Long> getTemplateIdsByEntityId(Long entityId);

    /**
     * The templates having a sheet of both entities of a relation, under the keys templateid and templatename.
     */
    List<Map> getUseRelationExcelTemplateInfo(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    // ---------- Excel sheets ----------

    /**
     * The sheets of the template in sheet order.
     */
    List<ExcelSheetPO> getExcelSheetsByTempId(Long templateId);

    List<ExcelSheetPO> getExcelSheetsByTempIdAndEntityId(@Param("templateId") Long templateId, @Param("entityId") Long entityId);

    List<ExcelSheetPO> getExcelSheetsByDatasourceId(Long datasourceId);

    @SelectProvider(type = CollectionToolSqlProvider.class, method = "selectExcelSheets")
    List<ExcelSheetPO> selectExcelSheets(DCQueryModelDTO queryModelDTO);

    ExcelSheetPO selectExcelSheetsById(Long sheetId);

    /**
     * True when a sheet was deleted.
     */
    Boolean delExcelSheets(@Param("ids") List<Long> ids);

    int delExcelSheetsByTemplateId(Long templateId);

    int delExcelSheetsByEntityId(Long entityId);

    // ---------- Excel import records ----------

    /**
     * Filter, sort and page of the query model (column names); newest first without a sort.
     */
    @SelectProvider(type = CollectionToolSqlProvider.class, method = "getExcelDetails")
    List<ExcelDetailsPO> getExcelDetails(DCQueryModelDTO queryModelDTO);

    ExcelDetailsPO getExcelDetailsById(Long recordId);

    List<ExcelDetailsPO> getExcelDetailsByWhere(@Param("where") String where);

    int delExcelDetails(@Param("ids") List<Long> ids);

    int delExcelDetailsByTemplateId(Long templateId);

    // ---------- form templates ----------

    /**
     * Filter, sort and page of the query model (column names); by order without a sort.
     */
    @SelectProvider(type = CollectionToolSqlProvider.class, method = "selectFormTemplates")
    List<FormTemplatePO> selectFormTemplates(DCQueryModelDTO queryModelDTO);

    FormTemplatePO selectFormTemplateById(Long id);

    /**
     * The number of other form templates of that name in the data category (id: the template itself, or null).
     */
    int checkFormTemplateName(@Param("id") Long id, @Param("name") String name, @Param("dataCategory") Integer dataCategory);

    /**
     * The form template with the highest order in the data category, or null.
     */
    FormTemplatePO selectMaxOrderFormTemplat(Integer dataCategory);

    List<Long> selectFormTemplateByCondition(@Param("where") String where);

    int delFormTemplateByIds(@Param("where") String where);

    int updateFormTemplateDirectoryIdNull(Long id);

    List<FormTemplatePO> selectFormTemplatesByDirectoryId(Long directoryId);

    // ---------- temporary files ----------

    /**
     * The user's uploaded files not yet saved with data (is_temp_file 0) and not yet removed (is_delete 0).
     */
    List<TempFilePO> selectNotDeletedTempFileList(Long userId);

    /**
     * Marks the files of that name as removed from FTP.
     */
    int updateTempFileState(String fileName);
}
