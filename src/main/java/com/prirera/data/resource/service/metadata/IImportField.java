/*
 * Declares Excel import of info items into a metadata directory, template download, directory
 * lookup by id and type, and queries over field metadata versions. Both Excel methods receive the
 * servlet response, so they can write output to it.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface IImportField {

    /**
     * 通过excel导入信息项
     *
     * @param file
     * @param directoryId
     * @param pageSize
     * @param tableName
     * @return
     */
    ResultEntity importInfoItemByExcel(HttpServletResponse response, MultipartFile file, Long directoryId, Integer isMetadataEntity, Integer pageSize, String userId, String tableName);



    /**
     * Shares importInfoItemByExcel's full parameter list, including the uploaded file, but returns
     * a String result.
     */
    ResultEntity<String> downLoadExcelTemplate(HttpServletResponse response, MultipartFile file, Long directoryId, Integer isMetadataEntity, Integer pageSize, String userId, String tableName);

    ResultEntity<List<MetadataDirectoryPO>> getMetadataFromDirectory(Long directoryId, Integer type, String userId);

    ResultEntity getDataFieldMetadataVersions(QueryModelDTO queryModelDTO, String userId, String tablePrefix);
}
