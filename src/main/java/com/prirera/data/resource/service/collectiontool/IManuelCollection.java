package com.prirera.data.resource.service.collectiontool;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.dto.collectiontool.BindMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.collectiontool.CheckLinkageFieldValueDTO;
import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.FormTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetDataEditingDetailsDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetNextDataRangeValueDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildDetailVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingInformationItemVO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.data.resource.entity.vo.collectiontool.FormTemplateVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Manual collection service covering form template management, filled-in data, ftp file handling
 * and linked data-range values.
 */
public interface IManuelCollection {

    //*******************************  表单模板管理 ***************************//

    /**
     * 查询表单模板列表
     * @param queryParam
     * @param userId
     * @return
     */
    ResultEntity<List<FormTemplateVO>> getFormTemplateList(DCQueryModelDTO queryParam, String userId);

    /**
     * 保存或更新表单模板
     * @param formTemplateDTO
     * @param userId
     * @return
     */
    ResultEntity<FormTemplateVO> saveOrUpdateFormTemplate(FormTemplateDTO formTemplateDTO, String userId);

    /**
     * 校验模板名称是否重复
     * @param formTemplate
     * @return
     */
    ResultEntity<Boolean> checkFormTemplateName(FormTemplateDTO formTemplate);

    /**
     * 根据模板id集合删除表单模板
     * @param listDeleteModelParam
     * @return
     */
    ResultEntity<Map> delFormTemplateByIds(ListDeleteModelDTO listDeleteModelParam,String userId, String userName);

    /**
     * 根据模板id查询表单模板
     * @param id
     * @param userId
     * @param authType
     * @return
     */
    ResultEntity<FormTemplateVO> getFormTemplateById(Long id, String userId, String authType);

    /**
     * 查看或新增数据
     * @param directoryId
     * @param userId
     * @param authType
     * @return
     */
    ResultEntity<FillInTheDataVO> selectFillInTheData(Long directoryId, String userId, String authType);

    /**
     * 获取录入详情(只查询当前业务模板)
     * @param queryParam
     * @param userId
     * @return
     */
    ResultEntity<FillInTheDataVO> getDataEditingDetails(GetDataEditingDetailsDTO queryParam, String userId);

    /**
     * 根据id删除录入详情
     * @param deleteModel
     * @return
     */
    ResultEntity<Map> deleteDataEditing(DeleteDataEditingDTO deleteModel);

    /**
     *
     * @param directoryId
     * @param userId
     * @param currentEntity
     * @param templateName
     * @param limit
     * @param authType
     * @return
     */
    ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryId(Long directoryId, String userId, Boolean currentEntity, String templateName, Integer limit, String authType);

    /**
     *
     * @param directoryId
     * @param userId
     * @param templateName
     * @param limit
     * @param authType
     * @return
     */
    ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdOnlyCurEntity(Long directoryId, String userId, String templateName, Integer limit, String authType);

    /**
     * 查看上传文件详情
     * @param entityId
     * @param userId
     * @param token
     * @param type
     * @return
     */
    ResultEntity<List<DataFillingInformationItemVO>> selectUploadFile(Long entityId, String userId, String token, Integer type);

    /**
     * 查看或者编辑子表单
     * @param entityId
     * @param childId
     * @param userId
     * @param token
     * @param type
     * @return
     */
    ResultEntity<ChildDetailVO> getChildDetail(Long entityId, Long childId, String userId, String token, Integer type);

    /**
     * 保存填报数据
     * @param saveData
     * @return
     * @throws Exception
     */
    ResultEntity<Boolean> saveFillInTheData(SaveFillInTheDataDTO saveData) throws Exception;

    /**
     * 判断实体是否有子表或者是文件表
     *
     * @param entityId
     * @param userId
     * @return
     */
    ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTable(Long entityId, String userId, Integer type, String token);

    /**
     * The type is passed beside the DTO rather than inside it; the result is a Boolean in
     * ResultEntity.
     */
    ResultEntity<Boolean> bindMetadataEntity(BindMetadataEntityDTO modelDTO,Integer type, String userId);

    /**
     * Highest form template order, scoped by both userId and type. getExcelTemplateMaxOrder takes
     * only the type.
     */
    ResultEntity<Integer> getFormTemplateMaxOrder(String userId, Integer type);

    /**
     * Raw ResultEntity, so the payload type is not fixed. It takes a list of files for one
     * directory and entity.
     */
    ResultEntity uploadToFtp(List<MultipartFile> file, String userId, String userName, Long directoryId, Long entityId,Integer type);

    /**
     * Deletes by a list of file ids; returns a raw ResultEntity.
     */
    ResultEntity deleteFtpFile(String userId, String userName, List<Long> fileIds);

    /**
     * Takes no file ids, so the deletion is scoped by userId alone.
     */
    ResultEntity<Boolean> deleteFtpByUserId(String userId, String userName);

    /**
     * The result payload is a raw Map.
     */
    ResultEntity<Map> getNextDataRangeValue(GetNextDataRangeValueDTO modelDTO);

    /**
     * Raw ResultEntity, so the payload type is not fixed by the signature.
     */
    ResultEntity checkLinkageFieldValue(CheckLinkageFieldValueDTO modelDTO);

    /**
     * Counterpart of getFileInfoFieldDataRangeValueShow for metadata items. It takes the whole
     * item list plus the current item, and lastRowItemId where the file-field version takes
     * fieldRelateItem.
     */
    Map getInfoItemDataRangeValueShow(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, MetadataEntityInfoItemPO metadataEntityInfoItemPO, String userId, String authType, Map lastRowItemMap, String lastRowItemId );

    /**
     * File-field counterpart of getInfoItemDataRangeValueShow; both take and return raw Maps.
     */
    Map getFileInfoFieldDataRangeValueShow(List<ResAndDataFileFieldDTO> metadataEntityInfoItemList, FileInfoFieldPO metadataEntityInfoItemPO, String userId, String authType, Map lastRowItemMap, String fieldRelateItem );

    /**
     *  获取下一级联动信息项的数据范围值
     *
     * @param userId
     * @param authType
     * @param lastRowItemMap
     * @param fieldRelateItem
     * @param lastRowFileFieldList
     * @param fileFieldPO 当前信息项
     * @param metadataEntityInfoItemList
     * @param metadataEntityInfoItemPO  当前信息项
     * @param isFillData    true:获取下一级联动信息项的数据范围值 false:获取上一级联动信息项的数据范围值
     * @param rowIndex  当前信息项在信息项列表中的索引
     * @return
     */
    List<List<String>> getDataRangeShow(String userId, String authType, Map lastRowItemMap, String fieldRelateItem, List<ResAndDataFileFieldDTO> lastRowFileFieldList, FileInfoFieldPO fileFieldPO, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, MetadataEntityInfoItemPO metadataEntityInfoItemPO, Boolean isFillData, Integer rowIndex );

}
