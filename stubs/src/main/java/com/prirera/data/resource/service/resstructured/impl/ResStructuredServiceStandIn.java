/*
 * Keeps two maps keyed by file id: aiAnalysisAsynch and saveFilePlanAsynch put the given request,
 * replacing any earlier one for that id, delFileResStructuredData removes the id from both, and
 * every other member throws UnsupportedOperationException carrying NOT_SERVED. A null file id
 * throws NullPointerException, since ConcurrentHashMap takes no null keys.
 */
package com.prirera.data.resource.service.resstructured.impl;

import com.prirera.core.service.file.FileOperationClient;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resstructured.AiAnalysisDTO;
import com.prirera.data.center.entity.dto.resstructured.GetAIKeywordDTO;
import com.prirera.data.center.entity.dto.resstructured.GetHtmlContentDTO;
import com.prirera.data.center.entity.dto.resstructured.GetRecommendDTO;
import com.prirera.data.center.entity.dto.resstructured.MargeChapterDTO;
import com.prirera.data.center.entity.vo.DcChapterVO;
import com.prirera.data.center.entity.vo.DcOutlineVO;
import com.prirera.data.center.entity.vo.PageQueryResult;
import com.prirera.data.center.entity.vo.resstructured.GetRecommendVO;
import com.prirera.data.resource.entity.vo.resources.AIModelsVO;
import com.prirera.data.resource.service.resstructured.IResStructuredService;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.stereotype.Service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the structured-data / AI service (chapters, outlines, plans and AI analysis of files), which
 * is a separate service of the platform. It does the work of the three members this service calls
 * (delFileResStructuredData, aiAnalysisAsynch, saveFilePlanAsynch) on a small in-memory store of its own:
 * per file id, the analysis requested and the file plan saved. The other members are not served.
 */
@Service
public class ResStructuredServiceStandIn implements IResStructuredService {

    private static final String NOT_SERVED = "not served by the structured-data stand-in";

    /** File id -> the last AI analysis asked for that file. */
    private final Map<Long, AiAnalysisDTO> analyses = new ConcurrentHashMap<>();

    /** File id -> the file plan saved for that file. */
    private final Map<Long, AiAnalysisDTO> plans = new ConcurrentHashMap<>();

    @Override
    public ResultEntity<Boolean> delFileResStructuredData(FileOperationClient fileOperationClient, Long fileId, Long tableId, String token, String orgId) {
        // The non-short-circuit | runs both removes even when the first finds an entry, so both
        // maps lose the file; the result is true if either had it, e.g. a file with only a saved
        // plan gives false | true = true.
        boolean had = analyses.remove(fileId) != null | plans.remove(fileId) != null;
        return ResultEntity.successMessage(had);
    }

    @Override
    public ResultEntity<Boolean> aiAnalysisAsynch(AiAnalysisDTO aiAnalysisDTO, String token, String orgId) {
        analyses.put(aiAnalysisDTO.getFileId(), aiAnalysisDTO);
        return ResultEntity.successMessage(true);
    }

    @Override
    public void saveFilePlanAsynch(AiAnalysisDTO aiAnalysisDTO, String token, String orgId) {
        plans.put(aiAnalysisDTO.getFileId(), aiAnalysisDTO);
    }

    @Override
    public ResultEntity<DcChapterVO> saveOrUpdateChapter(DcChapterVO chapterVO,String token, String orgId) throws IOException {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<PageQueryResult> getChapterList(DCQueryModelDTO queryModelDTO, String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deleteChapter(Long chapterId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deleteChapterByFileId(Long fileId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<DcOutlineVO> saveOrUpdateOutline(DcOutlineVO outlineVO,String token, String orgId) throws IOException {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<List<DcOutlineVO>> getOutlineList(DCQueryModelDTO queryModelDTO, String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deleteOutlineBydId(Long outlineId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deleteOutlineByFileId(Long fileId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deletePlanByFileId(Long fileId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deleteOutlineByFileTableId(Long fileTableId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deleteChapterByFileTableId(Long fileTableId,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> deletePlanByFileTableId(Long fileTableId, String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> aiAnalysisSynch(AiAnalysisDTO aiAnalysisDTO) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> mergeChapterSynch(MargeChapterDTO margeChapterDTO) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> mergeChapterAsynch(MargeChapterDTO margeChapterDTO,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<List<AIModelsVO>> getFileAIModels(AiAnalysisDTO aiAnalysisDTO,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public void getXmlToWordForAiAnalysis(HttpServletRequest request, HttpServletResponse response,String fileName,Integer fileType,String token) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<DcOutlineVO> getOutline(DcOutlineVO outlineVO,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<List<DcOutlineVO>> getOutlineCondition(DCQueryModelDTO queryModel,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<DcOutlineVO> getOutlineByFileId(DcOutlineVO outlineVO,String token, String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<GetRecommendVO> getRecommendChapter(GetRecommendDTO getRecommendDTO,String token) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<GetRecommendVO> recommendOutline(GetRecommendDTO getRecommendDTO,String token) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Map> getHtmlContent(HttpServletRequest req, HttpServletResponse resp, GetHtmlContentDTO getHtmlContentDTO, String token,Integer dataSourceId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Integer> addReferenceCount(Long typeId,Integer tableType,Integer type,String token,String orgId) throws IOException {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> delFileTableResStructuredData( Long tableId,String token,String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<List> getAIKeyword(GetAIKeywordDTO keywordDTO) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> syncPlanRecommendText(String syncDateTime, List<String> mangers,String token,String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> syncChapterRecommendText(String syncDateTime, List<String> mangers,String token,String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> syncOutlineRecommendText(String syncDateTime, List<String> mangers,String token,String orgId) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> syncAiTag(String field, String value,Integer type) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> syncSetCoreField(String syncDateTime, String mangers,Integer type) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }

    @Override
    public ResultEntity<Boolean> saveFilePlan(AiAnalysisDTO aiAnalysisDTO) {
        throw new UnsupportedOperationException(NOT_SERVED);
    }
}
