/*
 * Declares the two operations that import file information fields. Both take the caller's
 * loginName; the file-table import returns a typed String result, while the other uses a raw
 * ResultEntity whose payload type is unchecked.
 */
package com.prirera.data.resource.service.file;

import com.prirera.data.resource.entity.dto.file.ImportFileInfoFieldParamDTO;
import com.prirera.data.resource.entity.dto.file.ImportFileInfoFieldToEntityParamDTO;
import com.prirera.framework.entity.entity.ResultEntity;

public interface IFileInfoFieldSync {

    /**
     * 导入数据项到文件表中
     * @param importFileInfoFieldToEntityParamDTO
     * @param loginName
     * @return
     */
    ResultEntity<String> importFileInfoFieldToFileTable(ImportFileInfoFieldToEntityParamDTO importFileInfoFieldToEntityParamDTO, String loginName);

    /**
     * 导入关联表下的数据项
     * @param importFileInfoFieldParamDTO
     */
    ResultEntity importFileInfoField(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, String loginName);

}
