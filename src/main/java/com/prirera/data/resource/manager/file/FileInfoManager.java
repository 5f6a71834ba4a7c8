/*
 * Loads a file table's description and its field list as ResAndDataFileTableDTO and
 * ResAndDataFileFieldDTO objects for a given file table id, platform code and data category. The
 * four-argument overloads send "Apply" platform requests of the DATA category to a remote
 * DataApplyClient and map its GetFileTableInfoVO by hand. Every other case, and both
 * three-argument overloads, go through ResAndDataUtil with one supplier over resource-side DAOs
 * and one over data-side DAOs, each looked up per platCode via ServiceUtil. All lookups are static
 * and share one client held in a static field that is filled only when Spring builds the
 * component.
 */
package com.prirera.data.resource.manager.file;

import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.util.ResAndDataUtil;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileInfoManager {

    /**
     * Static so the static lookups can reach the Spring-managed client; it stays null until
     * setDataApplyClient runs, so a remote lookup made before the component exists fails with a
     * NullPointerException.
     */
    private static DataApplyClient DATA_APPLY_CLIENT;

    @Autowired
    public void setDataApplyClient(DataApplyClient dataApplyClient) {
        FileInfoManager.DATA_APPLY_CLIENT = dataApplyClient;
    }

    /**
     * On the Apply/DATA route this returns null, not an empty DTO, when the remote call reports
     * failure or carries no object, so callers must check for null; tokenId is passed only to the
     * remote client and is ignored on the DAO route.
     */
    public static ResAndDataFileTableDTO getFileTableById(
            Long fileTableId,
            String platCode,
            Integer dataCategory,
            String tokenId) {
        if ("Apply".equals(platCode) && DCConst.DataResourceCategory.DATA.equals(dataCategory)) {
            ResultEntity<GetFileTableInfoVO> getFileTableInfoVOResultEntity = DATA_APPLY_CLIENT
                    .getFileTableInfoByFileTableId(fileTableId, tokenId);
            ResAndDataFileTableDTO resAndDataFileTableDTO = null;
            // The body is mapped only when the returned code equals DCConst.FALSE; any other code
            // is logged together with the file table id, and the result stays null.
            if (!getFileTableInfoVOResultEntity.getCode().equals(DCConst.FALSE)) {
                CommonLogHelper.consoleError("未查询到应用平台文件信息表信息", "fileTableId：" + fileTableId,
                        DCConst.ServerClientType.RESOURCE);
            } else {
                if (getFileTableInfoVOResultEntity.getObj() != null) {
                    GetFileTableInfoVO getFileTableInfoVO = getFileTableInfoVOResultEntity.getObj();
                    resAndDataFileTableDTO = new ResAndDataFileTableDTO();
                    // The VO carries ids as strings, so "42" becomes 42L here; Long.parseLong
                    // throws NumberFormatException if the file table id or data source id string
                    // is null or not a decimal number.
                    resAndDataFileTableDTO.setFileTableId(Long.parseLong(getFileTableInfoVO.getFileTableInfo().getFileTableId()));
                    resAndDataFileTableDTO.setFileTableName(getFileTableInfoVO.getFileTableInfo().getFileTableName());
                    resAndDataFileTableDTO.setFileTableCnName(getFileTableInfoVO.getFileTableInfo().getFileTableCnName());
                    resAndDataFileTableDTO.setFileRootPath(getFileTableInfoVO.getFileTableInfo().getFileRootPath());
                    resAndDataFileTableDTO.setDataSourceId(Long.parseLong(getFileTableInfoVO.getFileTableInfo().getDataSourceId()));
                }
            }
            return resAndDataFileTableDTO;
        } else {
            // For any other platform or category, dataCategory, a supplier over the resource table
            // DAO, a supplier over the data table DAO and the DTO constructor go to
            // ResAndDataUtil.simpleGet; the DAO for platCode is fetched inside each lambda, so
            // ServiceUtil is touched only by a supplier that actually runs.
            return ResAndDataUtil.simpleGet(
                    dataCategory,
                    () -> ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).getFileTableById(fileTableId),
                    () -> ServiceUtil.getFileInfoTableDao(platCode, IFileInfoTableDao.class).getFileTableById(fileTableId),
                    ResAndDataFileTableDTO::new);
        }
    }

    /**
     * Uses the same branching as getFileTableById but builds one field DTO per remote FieldInfo;
     * the result is null, not an empty list, when the call fails, carries no object, or has a null
     * or empty field list.
     */
    public static List<ResAndDataFileFieldDTO> selectFileInfoFieldsByFileTableId(
            Long fileTableId,
            String platCode,
            Integer dataCategory,
            String tokenId) {
        if ("Apply".equals(platCode) && DCConst.DataResourceCategory.DATA.equals(dataCategory)) {
            ResultEntity<GetFileTableInfoVO> getFileTableInfoVOResultEntity = DATA_APPLY_CLIENT.getFileTableInfoByFileTableId(fileTableId, tokenId);
            List<ResAndDataFileFieldDTO> resAndDataFileFieldDTOList = null;
            if (!getFileTableInfoVOResultEntity.getCode().equals(DCConst.FALSE)) {
                CommonLogHelper.consoleError("未查询到应用平台文件信息表信息", "fileTableId：" + fileTableId,
                        DCConst.ServerClientType.RESOURCE);
            } else {
                if (getFileTableInfoVOResultEntity.getObj() != null) {
                    GetFileTableInfoVO getFileTableInfoVO = getFileTableInfoVOResultEntity.getObj();
                    List<GetFileTableInfoVO.FieldInfo> fieldList = getFileTableInfoVO.getFieldList();
                    if (!CollectionUtils.isEmpty(fieldList)) {
                        resAndDataFileFieldDTOList = new ArrayList<>();
                        for (GetFileTableInfoVO.FieldInfo fieldInfo : fieldList) {
                            ResAndDataFileFieldDTO resAndDataFileFieldDTO = new ResAndDataFileFieldDTO();
                            // copyProperties fills only same-named properties whose types are
                            // assignable, so the string ids in FieldInfo are not carried over into
                            // the numeric DTO ids and are parsed explicitly below.
                            BeanUtils.copyProperties(fieldInfo, resAndDataFileFieldDTO);
                            resAndDataFileFieldDTO.setFieldId(Long.parseLong(fieldInfo.getFieldId()));
                            resAndDataFileFieldDTO.setFileTableId(Long.parseLong(fieldInfo.getFileTableId()));
                            resAndDataFileFieldDTOList.add(resAndDataFileFieldDTO);
                        }
                    }
                }
            }
            return resAndDataFileFieldDTOList;
        } else {
            return ResAndDataUtil.simpleGetList(
                    dataCategory,
                    () -> ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId),
                    () -> ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId),
                    ResAndDataFileFieldDTO::new);
        }
    }

    /**
     * This overload has no tokenId and always takes the DAO route, even for the "Apply" platform
     * and DATA category, so it never reaches the remote client.
     */
    public static ResAndDataFileTableDTO getFileTableById(
            Long fileTableId,
            String platCode,
            Integer dataCategory
    ) {
        return ResAndDataUtil.simpleGet(
                dataCategory,
                () -> ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).getFileTableById(fileTableId),
                () -> ServiceUtil.getFileInfoTableDao(platCode, IFileInfoTableDao.class).getFileTableById(fileTableId),
                ResAndDataFileTableDTO::new);
    }

    /**
     * List counterpart of the overload above, with the same DAO-only routing through
     * ResAndDataUtil.simpleGetList and the field DTO constructor.
     */
    public static List<ResAndDataFileFieldDTO> selectFileInfoFieldsByFileTableId(
            Long fileTableId,
            String platCode,
            Integer dataCategory) {
        return ResAndDataUtil.simpleGetList(
                dataCategory,
                () -> ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId),
                () -> ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId),
                ResAndDataFileFieldDTO::new);
    }
}
