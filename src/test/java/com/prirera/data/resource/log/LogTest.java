/*
 * Tests the Collection platform's log manager: three rows are seeded into dc_log with plain JDBC,
 * read back by page, by id and by operation mark, and then deleted by id.
 */
package com.prirera.data.resource.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.LogVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.service.log.ILog;
import com.prirera.dcbase.database.IManage;
import com.prirera.framework.utils.WorkerId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class LogTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    /**
     * Every ILog bean; the one used below is chosen by IManage.getDefaultCode, a cast that fails
     * if a bean does not implement IManage.
     */
    @Autowired
    List<ILog> logManagers;

    /** the Collection platform database */
    @Autowired
    DataSource dataSource;

    @Test
    void e14_operationLogs() {
        // get() throws NoSuchElementException if no log manager has the code "Collection".
        ILog logs = logManagers.stream().filter(l -> "Collection".equals(((IManage) l).getDefaultCode())).findFirst().get();
        // the log table is filled by the platform's log writer; three entries of one operation
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Only the first row carries the mark and the others get null, so a lookup by mark must
        // return ids[0].
        String mark = "op-" + System.nanoTime();
        Long[] ids = new Long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = (Long) WorkerId.getNextId(Long.class);
            jdbc.update("insert into dc_log (id, log_level, log_type, logger_information, plat_code, log_operation_mark) values (?, 1, 1, ?, 'Collection', ?)",
                    ids[i], "日志" + i, i == 0 ? mark : null);
        }

        DCQueryModelDTO query = new DCQueryModelDTO();
        query.setPageIndex(0);
        // A page size of 2 limits the page to two rows even though three were inserted.
        query.setPageSize(2);
        SortModelDTO sort = new SortModelDTO();
        sort.setFieldName("id");
        sort.setSortType(0);
        query.setSortModels(Arrays.asList(sort));
        Map page = logs.getLogList(query).getObj();
        List<LogVO> data = (List<LogVO>) page.get("data");
        assertEquals(2, data.size());
        // The test expects sort type 0 on id to put ids[2] first, which requires each generated id
        // to exceed the one before it and no larger id to exist in dc_log.
        assertEquals(ids[2], data.get(0).getId());
        assertEquals("日志2", data.get(0).getLoggerInformation());

        assertEquals("日志0", logs.getLogById(ids[0], TOKEN).getObj().getLoggerInformation());
        assertEquals(ids[0], logs.getLogByOperationMark(mark, TOKEN).getObj().getId());
        // An unknown mark gives a null object, not an error code.
        assertNull(logs.getLogByOperationMark(mark + "-none", TOKEN).getObj());

        ListDeleteModelDTO delete = new ListDeleteModelDTO();
        delete.setSelectKeys(Arrays.asList(ids));
        assertEquals(Boolean.TRUE, logs.delLogByIds(delete, TOKEN).getObj());
        // The cast spreads the three ids over the three placeholders; a count of 0 shows all of
        // them were deleted.
        assertEquals(0, jdbc.queryForObject("select count(*) from dc_log where id in (?, ?, ?)", Integer.class, (Object[]) ids));
    }
}
