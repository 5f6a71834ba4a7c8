/*
 * Exposes resource and data variants of each Excel collection operation as one Spring service.
 * Every method looks up an IExcelCollection implementation for the given platform code through
 * ServiceUtil, casts it, and forwards the call. The category is fixed to
 * DCConst.DataResourceCategory.RES or DATA according to the method suffix. No state is kept, and
 * the delegate's result entity is returned unchanged.
 */
package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveExcelSheetParamDTO;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.data.resource.service.collectiontool.IResAndDataExcelCollection;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class IResAndDataExcelCollectionImpl implements IResAndDataExcelCollection {


    /**
     * The delegate receives null and false in the cache positions whatever the caller passes here,
     * with category RES.
     */
    @Override
    public ResultEntity<String> checkTemplateForRes(Long id, String platCode, String tokenId,Map cache,Boolean isUseCache) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).checkTemplate(id, platCode, tokenId, null,false, DCConst.DataResourceCategory.RES);
    }

    /**
     * Same delegation as the resource check, with category DATA and the same null and false cache
     * values.
     */
    @Override
    public ResultEntity<String> checkTemplateForData(Long id, String platCode, String tokenId,Map cache,Boolean isUseCache) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).checkTemplate(id, platCode, tokenId, null,false, DCConst.DataResourceCategory.DATA);
    }

    /**
     * Directory-based variant; only the directory id, platform code, token and the RES category
     * reach the delegate.
     */
    @Override
    public ResultEntity<String> checkTemplateByDirectoryIdForRes(Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).checkTemplateByDirectoryId(directoryId, platCode, tokenId, DCConst.DataResourceCategory.RES);
    }

    /**
     * DATA counterpart of the directory-based check.
     */
    @Override
    public ResultEntity<String> checkTemplateByDirectoryIdForData(Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).checkTemplateByDirectoryId(directoryId, platCode, tokenId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * The servlet response is forwarded unchanged to the delegate, together with null and false in
     * the cache positions and category RES.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplateForRes(HttpServletResponse response, Long templateId, String platCode, String tokenId, Map cache, Boolean isUseCache) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).downLoadExcelTemplate(response, templateId, platCode, tokenId, null,false, DCConst.DataResourceCategory.RES);
    }

    /**
     * DATA counterpart of the resource download; the same null and false cache values are sent.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplateForData(HttpServletResponse response, Long templateId, String platCode, String tokenId, Map cache, Boolean isUseCache) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).downLoadExcelTemplate(response, templateId, platCode, tokenId, null,false, DCConst.DataResourceCategory.DATA);
    }

    /**
     * Directory-based download; the response and directory id pass straight through with category
     * RES.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplateByDirectoryIdForRes(HttpServletResponse response, Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).downLoadExcelTemplateByDirectoryId(response, directoryId, platCode, tokenId, DCConst.DataResourceCategory.RES);

    }

    /**
     * DATA counterpart of the directory-based download.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplateByDirectoryIdForData(HttpServletResponse response, Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).downLoadExcelTemplateByDirectoryId(response, directoryId, platCode, tokenId, DCConst.DataResourceCategory.DATA);

    }

    /**
     * Returns a raw ResultEntity, so its payload type is whatever the delegate sets. The multipart
     * file and response pass straight through with category RES.
     */
    @Override
    public ResultEntity importExcelByDirectoryIdForRes(HttpServletResponse response, MultipartFile file, Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).importExcelByDirectoryId(response,file,directoryId,platCode,tokenId, DCConst.DataResourceCategory.RES);

    }

    /**
     * DATA counterpart of the resource import by directory.
     */
    @Override
    public ResultEntity importExcelByDirectoryIdForData(HttpServletResponse response, MultipartFile file, Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).importExcelByDirectoryId(response,file,directoryId,platCode,tokenId, DCConst.DataResourceCategory.DATA);

    }

    /**
     * 资源采集-Excel采集，点击“导入”
     */
    @Override
    public ResultEntity<Boolean> saveExcelSheetsForRes(SaveExcelSheetParamDTO saveExcelSheetParamDTO, String platCode) {
        // The platform code both selects the IExcelCollection implementation and is passed on to
        // saveExcelSheets with the DTO. The DTO itself is not modified here, unlike the
        // manual-collection service, which stamps the category onto its DTOs.
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).saveExcelSheets(saveExcelSheetParamDTO,platCode, DCConst.DataResourceCategory.RES);
    }

    /**
     * DATA counterpart of the resource save.
     */
    @Override
    public ResultEntity<Boolean> saveExcelSheetsForData(SaveExcelSheetParamDTO saveExcelSheetParamDTO, String platCode) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).saveExcelSheets(saveExcelSheetParamDTO,platCode,DCConst.DataResourceCategory.DATA);
    }

    /**
     * Sends null in the position after the token and category DATA; the query DTO and response are
     * forwarded unchanged.
     */
    @Override
    public ResultEntity<String> exportToExcelByDirectoryIdForData(DataBrowseQueryDTO dataBrowseQueryDTO, HttpServletResponse response, Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).exportToExcelByDirId(dataBrowseQueryDTO,response, directoryId, platCode, tokenId,null,DCConst.DataResourceCategory.DATA);
    }

    /**
     * Resource counterpart of the data export, with the same null argument.
     */
    @Override
    public ResultEntity<String> exportToExcelByDirectoryIdForRes(DataBrowseQueryDTO dataBrowseQueryDTO, HttpServletResponse response, Long directoryId, String platCode, String tokenId) {
        return ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(platCode,IExcelCollection.class)).exportToExcelByDirId(dataBrowseQueryDTO,response, directoryId, platCode, tokenId,null,DCConst.DataResourceCategory.RES);
    }


}
