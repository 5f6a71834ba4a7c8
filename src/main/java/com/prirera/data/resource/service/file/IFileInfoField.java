/*
 * Declares the contract for the information fields of a file table: paged and unpaged listing,
 * ordering, adding, updating and deleting, binding fields to rule configurations and data items,
 * importing and unbinding data items, name checks, data-range assignment and maximum length
 * lookup. Most methods wrap results in ResultEntity, but sendSyncInformationToDBMsg returns
 * nothing, and selectFileItemByDataRange and setDataRangeByFieldId return plain values. Many write
 * methods also take the caller's loginName or a tenementDbCode alongside their DTO.
 */
package com.prirera.data.resource.service.file;

import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

public interface IFileInfoField {

    /***
     * @Description //不分页
     * @Param [tableId]
     */
    ResultEntity<List<FileInfoFieldVO>> selectFileInfoFieldList(Long tableId);

    /***
     * @Description 分页
     * @Param [queryFileInfoFieldDTO]
     */
    ResultEntity<Map> selectFileInfoFieldList(GetFileInfoFieldListDTO queryFileInfoFieldDTO);

    /**
     * 根据文件表id查询文件信息项
     *
     * @param getFileInfoFieldListDTO
     * @return
     */
    ResultEntity<List<FileInfoFieldVO>> queryFieldByFileTableId(GetFileInfoFieldListDTO getFileInfoFieldListDTO);

    /**
     * @param tableId:
     * @return Integer
     * @description 根据数据表id查找新的fileOrder
     */
    ResultEntity<Integer> getNewFileInfoFieldOrder(Long tableId);

    ResultEntity<Boolean> addFileInfoField(AddFileInfoFieldDTO addFileInfoFieldDTO, String loginName);

    ResultEntity<Boolean> updateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, String loginName);

    /**
     * Unlike add and update, deletion reports its outcome as an untyped Map rather than a Boolean,
     * so callers must take its keys from the implementation.
     */
    ResultEntity<Map> delFileInfoField(DelFileInfoFieldDTO delFileInfoFieldDTO, String loginName);

    /**
     * 更新文件字段绑定的规则
     *
     * @param chooseRuleConfigDTO
     * @param loginName
     * @return
     */
    ResultEntity<Boolean> updateFileInfoFieldRuleConfig(ChooseRuleConfigDTO chooseRuleConfigDTO, String loginName);

    /**
     * 根据数据表id查询表格的全部文件字段
     *
     * @param tableId
     * @return
     */
    ResultEntity<List<FileInfoFieldVO>> getFileInfoFieldIsSyncByFileTableId(Long tableId, String loginName, String tenementDbCode);

    /**
     * 将文件信息项绑定至数据项
     *
     * @param bindTheDataItemFileInfoFieldDTO:数据项id，文件信息项id，数据源id 数据表id
     */
    ResultEntity<Boolean> bindTheDataItemFileInfoField(BindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO);

    /**
     * 用消息通知数据集成导入数据项
     * @param fileInfoFieldList
     * @param tenementDbCode
     */
    void sendSyncInformationToDBMsg(List<FileInfoFieldPO> fileInfoFieldList, String tenementDbCode);

    /**
     * 根据名字和字段code去创建数据项和文件信息项关系
     *
     * @param importDataItemDTO:集合中每个对象包含数据项序号，名字，code，关联文件表字段code，关联文件表id
     * @return ResultEntity<Boolean>
     */
    ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO);

    /**
     * 取消文件信息项与数据项的绑定关系
     *
     * @param id 文件信息项字段id
     * @return ResultEntity<String>
     */
    ResultEntity<String> cancelDataItem(Long id, String tenementDbCode);

    /**
     * 批量检查数据项名字重复
     *
     * @param batchCheckDataItemNameParamDTO:数据项名字集合，数据表id
     * @return ResultEntity<Boolean>
     */
    ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO);

    /***
     * 检查文件信息项字段名称是否存在
     * @param fileInfoFieldName
     * @return
     */
    ResultEntity<Boolean> checkFileInfoField(Long fileInfoFieldId, Long fileTableId, String fileInfoFieldName, Integer urgentDegree, String fileDataType, String isSupportVisible, String tenementDbCode);

    /**
     * The Map<String, Object> argument has untyped keys and values; setDataRangeByFieldId below
     * takes the same shape, and the implementation defines which entries are read.
     */
    ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> listMap, String loginName);

    /**
     * Returns persistence objects directly, with no ResultEntity wrapper, unlike
     * getFileItemByDataRange below, which wraps view objects; this method takes a data range
     * value, while that one takes a range code.
     */
    List<FileInfoFieldPO> selectFileItemByDataRange(Long tableId, String dataRange);

    ResultEntity<List<FileInfoFieldVO>> getFileItemByDataRange(Long tableId, String rangeCode);

    /**
     * Returns a bare Integer rather than a ResultEntity, so any failure has to show up in that
     * number or as an exception.
     */
    Integer setDataRangeByFieldId(Map<String, Object> listMap, String loginName);

    /**
     * Uses the raw ResultEntity type, so the payload type is not checked at compile time.
     */
    ResultEntity clearFileFieldAndRelation(Long tableId, String tenementDbCode);

    ResultEntity<List<Integer>> getFileInfoFieldRangeConfigLevelList(Long fileTableId, String rangeCode);

    ResultEntity<Integer> getMaxFileLength(Long tableId, String fileType, String loginName);
}
