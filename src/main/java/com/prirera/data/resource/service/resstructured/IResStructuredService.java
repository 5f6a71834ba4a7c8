/*
 * Service contract for structured-resource data: chapters, outlines and plans tied to files or
 * file tables, AI analysis and chapter merging, recommendations, HTML and Word output, reference
 * counts, and bulk re-sync jobs. All but two methods return a ResultEntity, and most take the
 * caller's token and orgId. AI analysis, merging and file-plan saving each come in pairs: one form
 * takes only the DTO, the other also takes token and orgId.
 */
package com.prirera.data.resource.service.resstructured;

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
import com.prirera.framework.entity.entity.ResultEntity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IResStructuredService {
    /**
     * Both save-or-update methods, for chapters and for outlines, declare IOException, so callers
     * have to handle it.
     */
    ResultEntity<DcChapterVO> saveOrUpdateChapter(DcChapterVO chapterVO,String token, String orgId) throws IOException;

    ResultEntity<PageQueryResult> getChapterList(DCQueryModelDTO queryModelDTO, String token, String orgId);

    /**
     * Chapters can be removed one at a time by chapterId, or in bulk by fileId or fileTableId.
     * Outlines and plans have the same file and file-table forms.
     */
    ResultEntity<Boolean> deleteChapter(Long chapterId,String token, String orgId);

    ResultEntity<Boolean> deleteChapterByFileId(Long fileId,String token, String orgId);

    ResultEntity<DcOutlineVO> saveOrUpdateOutline(DcOutlineVO outlineVO,String token, String orgId) throws IOException;

    ResultEntity<List<DcOutlineVO>> getOutlineList(DCQueryModelDTO queryModelDTO, String token, String orgId);

    ResultEntity<Boolean> deleteOutlineBydId(Long outlineId,String token, String orgId);

    ResultEntity<Boolean> deleteOutlineByFileId(Long fileId,String token, String orgId);

    ResultEntity<Boolean> deletePlanByFileId(Long fileId,String token, String orgId);

    ResultEntity<Boolean> deleteOutlineByFileTableId(Long fileTableId,String token, String orgId);

    ResultEntity<Boolean> deleteChapterByFileTableId(Long fileTableId,String token, String orgId);

    ResultEntity<Boolean> deletePlanByFileTableId(Long fileTableId, String token, String orgId);

    /**
     * This form takes token and orgId, while aiAnalysisSynch below takes only the DTO.
     */
    ResultEntity<Boolean> aiAnalysisAsynch(AiAnalysisDTO aiAnalysisDTO,String token, String orgId);

    ResultEntity<Boolean> aiAnalysisSynch(AiAnalysisDTO aiAnalysisDTO);

    /**
     * The merge pair splits the same way: the Synch form takes only the DTO, the Asynch form also
     * takes token and orgId.
     */
    ResultEntity<Boolean> mergeChapterSynch(MargeChapterDTO margeChapterDTO);

    ResultEntity<Boolean> mergeChapterAsynch(MargeChapterDTO margeChapterDTO,String token, String orgId);

    ResultEntity<List<AIModelsVO>> getFileAIModels(AiAnalysisDTO aiAnalysisDTO,String token, String orgId);

    /**
     * Returns nothing, so any output has to go through the response object.
     */
    void  getXmlToWordForAiAnalysis(HttpServletRequest request, HttpServletResponse response,String fileName,Integer fileType,String token);

    ResultEntity<DcOutlineVO> getOutline(DcOutlineVO outlineVO,String token, String orgId);

    /**
     * getOutline and getOutlineByFileId return one outline looked up from a sample DcOutlineVO.
     * This method returns a list for a query model instead.
     */
    ResultEntity<List<DcOutlineVO>> getOutlineCondition(DCQueryModelDTO queryModel,String token, String orgId);

    ResultEntity<DcOutlineVO> getOutlineByFileId(DcOutlineVO outlineVO,String token, String orgId);



    /** 查询推荐章节
     * @param getRecommendDTO 查询条件和查询返回类型
     * @return 推荐列表
     */
    ResultEntity<GetRecommendVO> getRecommendChapter(GetRecommendDTO getRecommendDTO,String token);

    /** 查询推荐大纲
     * @param getRecommendDTO 查询条件和查询返回类型
     * @return 推荐列表
     */
    ResultEntity<GetRecommendVO> recommendOutline(GetRecommendDTO getRecommendDTO,String token);

    /**
     * 获取Html
     *
     * @param getHtmlContentDTO 获取HTML的对象
     * @return Html
     */
    ResultEntity<Map> getHtmlContent(HttpServletRequest req, HttpServletResponse resp, GetHtmlContentDTO getHtmlContentDTO, String token,Integer dataSourceId);

    /**
     * 资源引用增加
     * @param typeId
     * @param tableType
     * @param type
     * @param token
     */
    ResultEntity<Integer> addReferenceCount(Long typeId,Integer tableType,Integer type,String token,String orgId) throws IOException;

    /**
     *   根据数据目录id删除数据目录资源结构化数据
     * @param fileOperationClient
     * @param fileId
     * @param tableId
     */
    ResultEntity<Boolean> delFileResStructuredData(FileOperationClient fileOperationClient,Long fileId,Long tableId,String token,String orgId);

    /**
     *   根据数据库表格id删除数据库表格资源结构化数据
     * @param tableId
     */
    ResultEntity<Boolean> delFileTableResStructuredData( Long tableId,String token,String orgId);

    /**
     * Returns a raw List, so callers cast its elements themselves.
     */
    ResultEntity<List> getAIKeyword(GetAIKeywordDTO keywordDTO);

    /**
     * The three recommend-text syncs share one shape: a date-time string, a list of manager
     * values, then token and orgId.
     */
    ResultEntity<Boolean> syncPlanRecommendText(String syncDateTime, List<String> mangers,String token,String orgId);

    ResultEntity<Boolean> syncChapterRecommendText(String syncDateTime, List<String> mangers,String token,String orgId);


    ResultEntity<Boolean> syncOutlineRecommendText(String syncDateTime, List<String> mangers,String token,String orgId);


    /**
     * syncAiTag and syncSetCoreField take no token or orgId. syncSetCoreField also takes mangers
     * as one String, not the list the recommend-text syncs use.
     */
    ResultEntity<Boolean> syncAiTag(String field, String value,Integer type);

    ResultEntity<Boolean> syncSetCoreField(String syncDateTime, String mangers,Integer type);

    /**
     * This returns a ResultEntity. saveFilePlanAsynch is void and also takes token and orgId, so
     * it reports no result to its caller.
     */
    ResultEntity<Boolean> saveFilePlan(AiAnalysisDTO aiAnalysisDTO);


    void saveFilePlanAsynch(AiAnalysisDTO aiAnalysisDTO, String token, String orgId);
}
