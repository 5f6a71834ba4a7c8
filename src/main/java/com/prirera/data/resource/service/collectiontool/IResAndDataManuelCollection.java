/*
 * Declares manual form-entry operations split into ForData and ForRes pairs. The pairs fetch entry
 * details, delete entries, save filled data, look up fill-in data by directory, check whether an
 * entity has child or file tables, and upload files. Lookups and table checks also carry a
 * muaBindFlag string. Save methods declare Exception, so callers must handle checked failures.
 * Only selectFillInTheDataByDirectoryIdOnlyCurEntity has no ForData or ForRes partner.
 */
package com.prirera.data.resource.service.collectiontool;

import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetDataEditingDetailsDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IResAndDataManuelCollection {

    /**
     * 获取录入详情(只查询当前业务模板)
     * @param queryParam
     * @param userId
     * @return
     */
    ResultEntity<FillInTheDataVO> getDataEditingDetailsForData(GetDataEditingDetailsDTO queryParam, String userId);


    /**
     * Resource counterpart of getDataEditingDetailsForData, taking the same query object and
     * userId.
     */
    ResultEntity<FillInTheDataVO> getDataEditingDetailsForRes(GetDataEditingDetailsDTO queryParam, String userId);

    /**
     * 根据id删除录入详情
     * @param deleteModel
     * @return
     */
    ResultEntity<Map> deleteDataEditingForData(DeleteDataEditingDTO deleteModel);


    /**
     * Resource counterpart of deleteDataEditingForData; the returned Map carries the deletion
     * outcome inside the ResultEntity.
     */
    ResultEntity<Map> deleteDataEditingForRes(DeleteDataEditingDTO deleteModel);

    /**
     * 保存填报数据
     * @param saveData
     * @return
     * @throws Exception
     */
    ResultEntity<Boolean> saveFillInTheDataForData(SaveFillInTheDataDTO saveData) throws Exception;


    /**
     * Resource counterpart of saveFillInTheDataForData; it may throw a checked Exception the
     * caller must handle.
     */
    ResultEntity<Boolean> saveFillInTheDataForRes(SaveFillInTheDataDTO saveData) throws Exception;

    /**
     *
     * @param directoryId
     * @param userId
     * @param currentEntity
     * @param templateCode
     * @param muaBindFlag
     * @return
     */
    ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdForData(Long directoryId, String userId, Boolean currentEntity, String templateCode, String muaBindFlag);
    /**
     * Resource counterpart of selectFillInTheDataByDirectoryIdForData, with the same
     * currentEntity, templateCode and muaBindFlag inputs.
     */
    ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdForRes(Long directoryId, String userId, Boolean currentEntity, String templateCode, String muaBindFlag);


    /**
     * Has no ForData or ForRes suffix. It takes a templateName where the paired lookups take a
     * templateCode, and it has no currentEntity flag.
     */
    ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdOnlyCurEntity(Long directoryId, String userId, String templateName, String muaBindFlag);



    /**
     * 判断实体是否有子表或者是文件表
     *
     * @param entityId
     * @param userId
     * @return
     */
    ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTableForData(Long entityId, String userId, String muaBindFlag);

    /**
     * Resource counterpart of checkIsHaveChildTableOrHaveFileTableForData, keyed by entityId and
     * userId with the same muaBindFlag.
     */
    ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTableForRes(Long entityId, String userId, String muaBindFlag);



    /**
     * Uploads a list of files for one directoryId and entityId. It returns a raw ResultEntity with
     * no declared payload type.
     */
    ResultEntity uploadToFtpForData(List<MultipartFile> file, String userId, String userName, Long directoryId, Long entityId);

    /**
     * Resource counterpart of uploadToFtpForData, with identical parameters and return.
     */
    ResultEntity uploadToFtpForRes(List<MultipartFile> file, String userId, String userName, Long directoryId, Long entityId);






}
