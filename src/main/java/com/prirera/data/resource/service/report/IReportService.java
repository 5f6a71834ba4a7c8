package com.prirera.data.resource.service.report;

import com.prirera.data.center.entity.dto.resource.report.ListDeleteReportDTO;
import com.prirera.data.center.entity.dto.resource.report.QueryReportListDTO;
import com.prirera.data.center.entity.dto.resource.report.QueryReportTreeDTO;
import com.prirera.data.center.entity.dto.resource.report.ReportConfigDTO;
import com.prirera.data.center.entity.dto.resource.report.SaveReportDTO;
import com.prirera.data.center.entity.dto.treesortmodel.DCTreeSortModelDTO;
import com.prirera.data.center.entity.vo.resource.report.ReportTreeVO;
import com.prirera.data.center.entity.vo.resource.report.ReportVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * 报表模块Service
 */
public interface IReportService {

    /**
     * 获取报表目录树列表
     *
     * @param queryReportTreeDTO 查询报表树列表
     * @return 树结构数列表
     */
    ResultEntity<List<ReportTreeVO>> getReportDirectoryTree(
        QueryReportTreeDTO queryReportTreeDTO,
        String tokenId);

    /**
     * 获取报表列表
     *
     * @param queryReportListDTO 查询报表列表
     * @return 报表列表
     */
    ResultEntity<List<ReportVO>> getReportList(QueryReportListDTO queryReportListDTO, String tokenId);

    /**
     * 检查是否重复
     *
     * @param saveReportDTO 保存报表实体类
     * @return 是否重复
     */
    ResultEntity<Boolean> checkReportDuplicate(SaveReportDTO saveReportDTO, String tokenId);

    /**
     * 新增报表
     *
     * @param saveReportDTO 保存报表实体类
     * @return 报表目录
     */
    ResultEntity<ReportVO> addReport(SaveReportDTO saveReportDTO, String tokenId);

    /**
     * 重命名报表目录
     *
     * @param saveReportDTO 保存报表实体类
     * @return 报表目录
     */
    ResultEntity<ReportVO> renameReport(SaveReportDTO saveReportDTO, String tokenId);

    /**
     * 报表配置保存（新增、修改）
     *
     * @param saveReportDTO 保存报表实体类
     * @return 报表目录
     */
    ResultEntity<ReportVO> saveConfig(SaveReportDTO saveReportDTO, String tokenId);

    /**
     * 移动报表
     *
     * @param saveReportDTO 保存报表实体类
     * @return 报表目录
     */
    ResultEntity<ReportVO> moveReport(SaveReportDTO saveReportDTO, String tokenId);

    /**
     * 移动报表目录方法
     *
     * @param dcTreeSortModelDTO 树排序实体类
     * @return 是否移动成功
     */
    ResultEntity<Boolean> moveReportDir(DCTreeSortModelDTO dcTreeSortModelDTO,
        String tokenId);

    /**
     * 复制报表目录
     *
     * @param saveReportDTO 保存报表实体类
     * @return 报表目录
     */
    ResultEntity<ReportVO> copyReport(SaveReportDTO saveReportDTO, String tokenId);

    /**
     * 删除报表
     *
     * @param reportId 报表id
     * @return 是否删除成功
     */
    ResultEntity<Boolean> deleteReport(Long reportId, String tokenId);

    /**
     * 查询删除报表后的剩余节点
     *
     * @param listDeleteReportDTO 剩余节点集合
     * @return 剩余节点
     */
    ResultEntity<Map<String, List<String>>> listDeleteReport(ListDeleteReportDTO listDeleteReportDTO,
        String tokenId);

    /**
     * 获取报表配置
     *
     * @param reportId 报表id
     * @return 报表配置
     */
    ResultEntity<ReportConfigDTO> getReportConfig(Long reportId);
}
