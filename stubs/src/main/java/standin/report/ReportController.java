package standin.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.prirera.data.center.entity.dto.resource.report.UReportDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import standin.Seed;

/**
 * Stand-in for the report service mispt-report (/extend/**), as ReportClient calls it: reports {id, code,
 * userIdRecord, orgIdRecord} held in memory, seeded from the section "report" of standin/seed.json ("reports").
 * Insert and copy give the new report a new id (from the current time in milliseconds on, so that ids kept by the
 * service's database from earlier runs are not met again) and the code "R" + id; the owner is the one the caller
 * sends.
 */
@RestController
@RequestMapping("/mispt-report/extend")
public class ReportController {

    private final Map<Long, UReportDTO> reports = new LinkedHashMap<>();
    private long lastId;

    public ReportController() {
        JSONArray seeded = JSON.parseObject(Seed.section("report").toJSONString()).getJSONArray("reports");
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            UReportDTO report = JSON.toJavaObject(seeded.getJSONObject(i), UReportDTO.class);
            reports.put(report.getId(), report);
            lastId = Math.max(lastId, report.getId());
        }
        lastId = Math.max(lastId, System.currentTimeMillis());
    }

    @PostMapping("/insertReport/{tokenId}")
    public synchronized ResultEntity<UReportDTO> insertReport(@RequestBody UReportDTO report, @PathVariable(name = "tokenId") String tokenId) {
        return ResultEntity.successMessage(add(report));
    }

    /**
     * A copy of the report of the id sent, owned by the user and organization sent.
     */
    @PostMapping("/copyReport/{tokenId}")
    public synchronized ResultEntity<UReportDTO> copyReport(@RequestBody UReportDTO reportDTO, @PathVariable(name = "tokenId") String tokenId) {
        if (reportDTO.getId() == null || !reports.containsKey(reportDTO.getId())) {
            return ResultEntity.errorMessage(-1, "报表不存在：" + reportDTO.getId());
        }
        return ResultEntity.successMessage(add(reportDTO));
    }

    @PostMapping("/deleteBatch/{tokenId}")
    public synchronized ResultEntity<Boolean> deleteBatch(@RequestBody List<Long> ids, @PathVariable(name = "tokenId") String tokenId) {
        ids.forEach(reports::remove);
        return ResultEntity.successMessage(true);
    }

    private UReportDTO add(UReportDTO from) {
        UReportDTO report = new UReportDTO();
        report.setId(++lastId);
        report.setCode("R" + report.getId());
        report.setUserIdRecord(from.getUserIdRecord());
        report.setOrgIdRecord(from.getOrgIdRecord());
        reports.put(report.getId(), report);
        return report;
    }
}
