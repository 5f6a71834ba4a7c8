package com.prirera.data.resource.service.resources;

import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * 资源 文件信息表字段 公共接口类
 */
public interface IResFileInfoField {
    /**
     * 查询文件字段表数据 by 文件ID
     *
     * @param fileTableId 文件ID
     * @return 文件字段数据表
     */
    ResultEntity<List<ResFileInfoFieldVO>> selectFileInfoFieldList(Long fileTableId);

    /**
     * 查询文件字段表数据 by 条件
     *
     * @param getFileInfoFieldListDTO
     * @return
     */
    ResultEntity<Map> selectFileInfoFieldList(GetFileInfoFieldListDTO getFileInfoFieldListDTO);

    /**
     * 根据id获取对应的文件字段信息列表
     *
     * @param getFileInfoFieldListDTO
     * @return
     */
    ResultEntity<List<ResFileInfoFieldVO>> queryFieldByFileTableId(GetFileInfoFieldListDTO getFileInfoFieldListDTO);


    /**
     * Returns the order number for the next field of the given file table, wrapped in a
     * ResultEntity.
     */
    ResultEntity<Integer> getNewFileInfoFieldOrder(Long fileTableId);

    /**
     * 新增文件信息表字段选项表数据
     *
     * @param addFileInfoFieldDTO
     */
    ResultEntity<Boolean> addFileInfoField(AddFileInfoFieldDTO addFileInfoFieldDTO, String token);

    /**
     * 更新文件字段表数据 by 字段数据
     *
     * @param updateFileInfoFieldDTO
     */
    ResultEntity<Boolean> updateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, String token);

    /**
     * 删除文件信息字段 by 字段ID
     *
     * @param delFileInfoFieldDTO
     * @return 删除结果
     */
    ResultEntity<Map> delFileInfoField(DelFileInfoFieldDTO delFileInfoFieldDTO, String token);

    /**
     * 更新文件信息字段规则设置 by 字段数据
     *
     * @param chooseRuleConfigDTO
     * @return
     */
    ResultEntity<Boolean> updateFileInfoFieldRuleConfig(ChooseRuleConfigDTO chooseRuleConfigDTO, String token);


    /**
     * 根据文件信息表id获取是否同步数据库的资源字段信息
     *
     * @param fileTableId 文件数据表id
     * @return
     */
    ResultEntity<List<ResFileInfoFieldVO>> getFileInfoFieldIsSyncByFileTableId(Long fileTableId, String platCode, String token);

    /**
     * 绑定标准的数据项 by fileInfoField
     *
     * @param bindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO
     * @return true
     */
    ResultEntity<Boolean> bindTheDataItemFileInfoField(BindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO);

    /**
     * 向标准发送资源字段同步数据库的信息
     */
    void sendSyncInformationToDBMsg(List<ResFileInfoFieldPO> resDatas, String token);

    /**
     * 加入数据项
     */
    ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO);

    /**
     * 取消导入数据项
     */
    ResultEntity<String> cancelDataItem(Long fileInfoFieldId, String token);

    /**
     * 检查数据项名称是否已被使用
     */
    ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO);

    /**
     * 检查新创建文件字段项
     */
    ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long entityId, String fieldName, Integer fieldType, String dataItemId, String platCode, String token);

    /**
     * 根据数据范围修改
     * @param params
     * @return
     */
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> params, String token);

    /**
     * 根据数据范围查询，返回查询结果为fileInfoFieldPO
     * @param fileTableId
     * @param dataRangeList
     * @return
     */
    public List<ResFileInfoFieldPO> selectFileItemByDataRange(Long fileTableId,String dataRangeList);

    /**
     * 根据数据范围查询文件字段项
     * @param fileTableId
     * @param dataRangeList
     * @return
     */
    public ResultEntity<List<ResFileInfoFieldVO>> getFileItemByDataRange(Long fileTableId, String dataRangeList);

    /**
     * 设置字段和范围
     * @param params
     * @param tokenId
     * @return Integer
     */

    public Integer setDataRangeByFieldId(Map<String,Object> params,String tokenId);

    /**
     * 根据文件信息表的id清除文件字段项和关系列表
     * @param fileTableId
     * @return
     */
    ResultEntity clearFileFieldAndRelation(Long fileTableId, String token);

    /**
     * 获取文件字段范围配置等级列表
     * @param fileTableId
     * @param token
     * @return
     */
	ResultEntity<List<Integer>> getFileInfoFieldRangeConfigLevelList(Long fileTableId, String token);

    /**
     * 获取字段最大长度
     *
     * @param dirId
     * @param platCode
     * @param token
     * @return 字段最大长度
     */
    ResultEntity<Integer> getMaxFileLength(Long dirId, String platCode, String token);
}
