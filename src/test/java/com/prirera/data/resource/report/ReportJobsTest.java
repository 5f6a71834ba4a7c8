/*
 * Exercises the report service on one tree built per run: a uniquely named root with two
 * subdirectories and one report. The test creates, checks for duplicates, queries the tree, lists,
 * renames, configures, copies, moves, reorders and deletes, checking stored order and the remote
 * report's config at each step. Later steps depend on earlier ones: the moves use the copy, and
 * the delete codes depend on what the moves left in EU, so the steps must keep this order. The
 * finally block deletes the four created nodes and ignores the results.
 */
package com.prirera.data.resource.report;

import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.resource.report.ListDeleteReportDTO;
import com.prirera.data.center.entity.dto.resource.report.QueryReportListDTO;
import com.prirera.data.center.entity.dto.resource.report.QueryReportTreeDTO;
import com.prirera.data.center.entity.dto.resource.report.ReportConfigDTO;
import com.prirera.data.center.entity.dto.resource.report.SaveReportDTO;
import com.prirera.data.center.entity.dto.treesortmodel.DCTreeSortModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.report.ReportTreeVO;
import com.prirera.data.center.entity.vo.resource.report.ReportVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.service.report.IReportService;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F10: report directories and reports, mirrored in the report service stand-in.
 */
class ReportJobsTest extends ServiceTestBase {

    /**
     * Token passed to each report service call that takes one.
     */
    private static final String TOKEN = "test-token";

    @Autowired
    IReportService reports;

    /**
     * Only a report gets an empty config; a directory is sent without one, and a null type gets
     * none either.
     */
    private static SaveReportDTO item(Integer type, String name, Long parentId) {
        SaveReportDTO dto = new SaveReportDTO();
        dto.setType(type);
        dto.setName(name);
        dto.setParentId(parentId);
        if (DCConst.ReportType.REPORT.equals(type)) {
            dto.setReportConfig(new ReportConfigDTO());
        }
        return dto;
    }

    /**
     * Fails the test with the service's message when the code is non-zero, otherwise returns the
     * stored node.
     */
    private ReportVO add(Integer type, String name, Long parentId) {
        ResultEntity<ReportVO> added = reports.addReport(item(type, name, parentId), TOKEN);
        assertEquals(0, added.getCode(), added.getMsg());
        return added.getObj();
    }

    /**
     * Flattens one tree level to its names, in the order the service returned them.
     */
    private static List<String> names(List<ReportTreeVO> tree) {
        return tree.stream().map(ReportTreeVO::getName).collect(Collectors.toList());
    }

    @Test
    void f10_reportDirectoriesAndReports() {
        // nanoTime keeps the root name unique, so the duplicate and name-search checks only see
        // this run's nodes.
        String root = "Sales" + System.nanoTime();
        ReportVO sales = add(DCConst.ReportType.DIRECTORY, root, null);
        ReportVO eu = add(DCConst.ReportType.DIRECTORY, "EU", sales.getId());
        // Created in this order, EU gets order 1 and Asia order 2.
        ReportVO asia = add(DCConst.ReportType.DIRECTORY, "Asia", sales.getId());
        ReportVO q1 = add(DCConst.ReportType.REPORT, "Q1", sales.getId());
        try {
            // create: the report is mirrored remotely, its config names its title and remote code
            assertEquals("系统管理员", q1.getCreator());
            ReportConfigDTO config = JSON.parseObject(q1.getConfig(), ReportConfigDTO.class);
            assertEquals("Q1", config.getTitle());
            // The remote code is R followed by the report's uId.
            assertEquals("R" + q1.getUId(), config.getApplyAddress());
            assertEquals(Arrays.asList(1, 2), Arrays.asList(eu.getOrder(), asia.getOrder()));
            // A second Q1 in the same directory is refused; a taken directory name has its own
            // code.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST.getCode(),
                    reports.addReport(item(DCConst.ReportType.REPORT, "Q1", sales.getId()), TOKEN).getCode());
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST.getCode(),
                    reports.checkReportDuplicate(item(DCConst.ReportType.DIRECTORY, "EU", sales.getId()), TOKEN).getCode());
            assertFalse(reports.checkReportDuplicate(item(DCConst.ReportType.DIRECTORY, "US", sales.getId()), TOKEN).getObj());

            // tree: below a directory, by name from the root, and one level lazily
            QueryReportTreeDTO treeQuery = new QueryReportTreeDTO();
            treeQuery.setParentId(sales.getId());
            // Only directories appear in the tree; Q1, a report, does not.
            assertEquals(Arrays.asList("EU", "Asia"), names(reports.getReportDirectoryTree(treeQuery, TOKEN).getObj()));
            QueryReportTreeDTO byName = new QueryReportTreeDTO();
            byName.setName(root);
            List<ReportTreeVO> found = reports.getReportDirectoryTree(byName, TOKEN).getObj();
            assertEquals(Collections.singletonList(root), names(found));
            QueryReportTreeDTO lazy = new QueryReportTreeDTO();
            lazy.setParentId(sales.getId());
            lazy.setIsLazyLoading(DCConst.TRUE);
            // Lazy loading with a lower-case name still finds EU, so the name match ignores case.
            lazy.setName("eu");
            assertEquals(Collections.singletonList("EU"), names(reports.getReportDirectoryTree(lazy, TOKEN).getObj()));

            // list of a directory's reports
            QueryReportListDTO listQuery = new QueryReportListDTO();
            listQuery.setParentId(sales.getId());
            List<ReportVO> listed = reports.getReportList(listQuery, TOKEN).getObj();
            assertEquals(Collections.singletonList("Q1"), listed.stream().map(ReportVO::getName).collect(Collectors.toList()));
            assertEquals("系统管理员", listed.get(0).getCreator());

            // rename and configure: the title follows the name
            SaveReportDTO rename = new SaveReportDTO();
            rename.setId(q1.getId());
            rename.setName("Q2");
            assertEquals("Q2", JSON.parseObject(reports.renameReport(rename, TOKEN).getObj().getConfig(), ReportConfigDTO.class).getTitle());
            SaveReportDTO configure = new SaveReportDTO();
            configure.setId(q1.getId());
            ReportConfigDTO sent = new ReportConfigDTO();
            sent.setTitle("other");
            sent.setApplyAddress("R" + q1.getUId());
            configure.setReportConfig(sent);
            // The sent title "other" is not kept; the stored title stays the name Q2.
            reports.saveConfig(configure, TOKEN);
            assertEquals("Q2", reports.getReportConfig(q1.getUId()).getObj().getTitle());
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST.getCode(), reports.getReportConfig(-1L).getCode());
            // Reuses the rename DTO with an id that does not exist.
            rename.setId(-1L);
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST.getCode(), reports.renameReport(rename, TOKEN).getCode());

            // copy: a new remote report
            SaveReportDTO copy = item(null, "Q2 copy", sales.getId());
            copy.setId(q1.getId());
            ReportVO copied = reports.copyReport(copy, TOKEN).getObj();
            // The copy gets its own uId and its own remote code, R plus that uId.
            assertNotEquals(q1.getUId(), copied.getUId());
            assertEquals("R" + copied.getUId(), JSON.parseObject(copied.getConfig(), ReportConfigDTO.class).getApplyAddress());
            assertEquals("Q2 copy", reports.getReportConfig(copied.getUId()).getObj().getTitle());
            // a directory has no config and no remote report to copy
            SaveReportDTO copyDirectory = item(null, "Asia copy", eu.getId());
            copyDirectory.setId(asia.getId());
            ResultEntity<ReportVO> copiedDirectory = reports.copyReport(copyDirectory, TOKEN);
            assertEquals(0, copiedDirectory.getCode(), copiedDirectory.getMsg());
            // The copied directory is deleted at once so it is not a child of EU when the delete
            // codes are checked later.
            assertTrue(reports.deleteReport(copiedDirectory.getObj().getId(), TOKEN).getObj());

            // move a report: last in its new directory; a name taken there is refused
            SaveReportDTO move = new SaveReportDTO();
            move.setId(copied.getId());
            move.setParentId(eu.getId());
            // Moved into EU, which holds no reports yet, the copy takes order 1.
            assertEquals(1, reports.moveReport(move, TOKEN).getObj().getOrder());
            // A report named Q2 in EU makes moving Q1, now renamed Q2, there fail.
            add(DCConst.ReportType.REPORT, "Q2", eu.getId());
            move.setId(q1.getId());
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST.getCode(), reports.moveReport(move, TOKEN).getCode());

            // move directories: reorder below the parent; a missing target is refused
            DCTreeSortModelDTO drag = new DCTreeSortModelDTO();
            drag.setDragId(asia.getId());
            drag.setParentId(sales.getId());
            drag.setSameLevel(true);
            // sortIds gives the new sibling order below the root: Asia before EU.
            drag.setSortIds(Arrays.asList(asia.getId(), eu.getId()));
            assertTrue(reports.moveReportDir(drag, TOKEN).getObj());
            assertEquals(Arrays.asList("Asia", "EU"), names(reports.getReportDirectoryTree(treeQuery, TOKEN).getObj()));
            drag.setSameLevel(false);
            drag.setSortIds(null);
            // With sameLevel false, parentId names the target node, and -1 does not exist.
            drag.setParentId(-1L);
            assertEquals(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), reports.moveReportDir(drag, TOKEN).getCode());
            // Moves Asia under EU, leaving EU as the root's only child directory.
            drag.setParentId(eu.getId());
            assertTrue(reports.moveReportDir(drag, TOKEN).getObj());
            assertEquals(Collections.singletonList("EU"), names(reports.getReportDirectoryTree(treeQuery, TOKEN).getObj()));
            assertEquals(Collections.singletonList("Asia"), names(reports.getReportDirectoryTree(treeQuery, TOKEN).getObj().get(0).getChildren()));

            // delete: a directory with children is refused, a report goes, a missing id is fine
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_EXIST_CHILD_DIR.getCode(), reports.deleteReport(eu.getId(), TOKEN).getCode());
            assertTrue(reports.deleteReport(asia.getId(), TOKEN).getObj());
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_EXIST_CHILD_REPORT.getCode(), reports.deleteReport(eu.getId(), TOKEN).getCode());
            assertTrue(reports.deleteReport(q1.getId(), TOKEN).getObj());
            assertEquals(StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST.getCode(), reports.getReportConfig(q1.getUId()).getCode());
            // An unknown id counts as deleted.
            assertTrue(reports.deleteReport(-1L, TOKEN).getObj());

            // list delete of the selected reports of a directory; a filter that cannot be built deletes nothing
            QueryReportListDTO euQuery = new QueryReportListDTO();
            euQuery.setParentId(eu.getId());
            ListDeleteReportDTO listDelete = new ListDeleteReportDTO();
            listDelete.setParentId(eu.getId());
            listDelete.setSelectAll(true);
            listDelete.setFilterModel(filter("name", 20, "Q2"));
            // Clearing the operation type leaves a filter that cannot be built; the call returns a
            // non-zero code and both EU reports remain.
            listDelete.getFilterModel().getFilterGroupModel().get(0).getFilterFields().get(0).setOperationType(null);
            assertNotEquals(0, reports.listDeleteReport(listDelete, TOKEN).getCode());
            assertEquals(2, reports.getReportList(euQuery, TOKEN).getObj().size());
            // With selectAll and no filter, every report in EU goes: the moved copy and the second
            // Q2.
            listDelete.setFilterModel(null);
            ResultEntity<Map<String, List<String>>> deleted = reports.listDeleteReport(listDelete, TOKEN);
            assertEquals(2, deleted.getObj().get("successList").size());
            assertTrue(reports.getReportList(listQuery, TOKEN).getObj().isEmpty());
            assertTrue(reports.getReportList(euQuery, TOKEN).getObj().isEmpty());
        } finally {
            // Best-effort clean-up: results are ignored because after a passing run these ids are
            // already gone.
            for (Long id : Arrays.asList(q1.getId(), asia.getId(), eu.getId(), sales.getId())) {
                reports.deleteReport(id, TOKEN);
            }
        }
    }
}
