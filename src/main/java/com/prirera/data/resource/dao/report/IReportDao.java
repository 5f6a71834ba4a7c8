package com.prirera.data.resource.dao.report;

import com.prirera.data.center.entity.dto.resource.report.SaveReportDTO;
import com.prirera.data.resource.entity.po.report.ReportPO;

import java.util.List;
import java.util.Map;

/**
 * Report directories and reports (dc_report, type DCConst.ReportType). SQL in mapper/report/IReportDao.xml. A null
 * parent id means the top level.
 */
public interface IReportDao {

    List<ReportPO> selectReportDirByParentId(Long parentId);

    /**
     * The directories whose name contains the text, with all their ancestors.
     */
    List<ReportPO> recursiveSelectReportDirTreeByName(String name);

    /**
     * All directories below the parent (parentId null: all directories).
     */
    List<ReportPO> recursiveSelectReportDirTreeByParentId(Long parentId);

    /**
     * param: parentId, sql (conditions with their leading " and ", order and paging of IQuery over the report columns).
     */
    List<ReportPO> selectReportList(Map<String, Object> param);

    List<ReportPO> selectReportByParentId(Long parentId);

    /**
     * param: parentId, condition (" and " + the list-delete conditions of ListDeleteUtil).
     */
    List<ReportPO> selectReportListByCondition(Map<String, Object> param);

    ReportPO selectReportByUid(Long uId);

    /**
     * A row of the same parent, type and name other than the row of param.id.
     */
    ReportPO selectReportByParentIdAndTypeAndName(SaveReportDTO param);

    /**
     * The highest order among the rows of the parent and type; null when there are none.
     */
    Integer getMaxOrder(SaveReportDTO param);

    /**
     * Sets parent (null included), order and update time of the row of the id.
     */
    Integer moveReport(ReportPO reportPO);
}
