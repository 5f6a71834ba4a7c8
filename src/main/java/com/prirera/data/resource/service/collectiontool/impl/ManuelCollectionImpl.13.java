package com.prirera.data.resource.service.collectiontool.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.core.service.file.config.FileServerConfig;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.dto.collectiontool.DataRangeConfigDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetNextDataRangeValueDTO;
import com.prirera.data.resource.entity.dto.collectiontool.HaveFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.OverwriteFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.OverwriteTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.OverwriteTableDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.FtpVO;
import com.prirera.data.resource.entity.vo.collectiontool.TempFileVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.ftp.FTPUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {

    private final static String FILE_PATH = System.getProperty("catalina.home") + "/webapps/file/resource";

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    AuthorizeImpl authorize;
    @Autowired
    CoreClient coreClient;
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    FileServerConfig fileServerConfig;
    @Autowired
    IFileChunkUploadService chunkUploadService;

    @Resource
    DataApplyClient dataApplyClient;


    private HaveFileTableDTO haveFileTable(Long directoryId, String platCode, Integer dataResourceCategory, String tokenId) {

        List<String> naturalKey = new ArrayList<>();
        HaveFileTableDTO haveFileTableDTO = new HaveFileTableDTO();
        MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, platCode, tokenId);
        Long fileTableId = null;
        if ("Apply".equals(platCode) && DCConst.DataResourceCategory.DATA.equals(platCode)) {
            GetFileTableInfoVO fileTableInfoVO = dataApplyClient.getFileTableInfoByEntityId(metadataEntity.getEntityId(), tokenId).getObj();
            if (fileTableInfoVO != null && fileTableInfoVO.getFileTableInfo() != null && StringUtils.isNotEmpty(fileTableInfoVO.getFileTableInfo().getFileTableId())) {
                fileTableId = Long.valueOf(fileTableInfoVO.getFileTableInfo().getFileTableId());
            }
        } else {
            MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory, tokenId);
            fileTableId = metadataDirectoryPO.getFileTableId();
        }

        if (fileTableId != null) {
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
            metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileTableId, platCode,dataResourceCategory, tokenId);
            haveFileTableDTO.setIsHaveFileInfoTable(DCConst.FALSE);
            haveFileTableDTO.setIsHaveExtendedField(DCConst.FALSE);
            List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
            metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getIsPrimaryKey())).collect(Collectors.toList());
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
                boolean result = false;
                for (FileInfoFieldPO fileInfoFieldPO : fileInfoFields) {
                    if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    naturalKey.add(metadataEntityInfoItemPO.getDataItemName());
                }
            }

            // 一个字段都没有时，需要扩展字段
            if (fileInfoFields == null) {
                haveFileTableDTO.setIsHaveExtendedField(DCConst.TRUE);
            }
            fileInfoFields = fileInfoFields.stream().filter(s -> DCConst.FALSE.equals(s.getIsSystem())).collect(Collectors.toList());
            // 没有非系统字段，或者非系统字段数加上自然键个数不超过主键数据项个数时，需要扩展字段
            if (naturalKey != null && ((fileInfoFields.isEmpty()) || ((fileInfoFields.size() + naturalKey.size()) <= metadataEntityInfoItemList.size()))) {
                haveFileTableDTO.setIsHaveExtendedField(DCConst.TRUE);
            }
        } else {
            haveFileTableDTO.setIsHaveFileInfoTable(DCConst.TRUE);
            haveFileTableDTO.setIsHaveExtendedField(DCConst.TRUE);
        }
        haveFileTableDTO.setFileTableId(fileTableId);
        haveFileTableDTO.setNaturalKeyList(naturalKey);

        return haveFileTableDTO;

    }

    /**
     * 更新数据回滚
     *
     * @param overwriteTableList 需要回滚的所有更新数据
     * @param tokenId            tokenId
     */
    private void overwriteRollback(List<OverwriteTableDTO> overwriteTableList, String tokenId) {
        for (OverwriteTableDTO overwriteRollbackDTO : overwriteTableList) {
            baseOverwriteRollback(overwriteRollbackDTO, tokenId);
        }
    }

    /**
     * 单个表的更新数据回滚
     *
     * @param overwriteTableDTO 单个表的更新数据回滚
     * @param tokenId           tokenId
     */
    private void baseOverwriteRollback(OverwriteTableDTO overwriteTableDTO, String tokenId) {
        if (overwriteTableDTO.getBeforeOverwriteData() == null || overwriteTableDTO.getBeforeOverwriteData().isEmpty()) {
            return;
        }

        DataStructProvider dataStructProvider = overwriteTableDTO.getDataStructProvider();

        for (OverwriteTableDataDTO overwriteTableDataDTO : overwriteTableDTO.getBeforeOverwriteData()) {
            String whereSql = "where " + TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), dataStructProvider.getDbType()) + " =" + overwriteTableDataDTO.getDataMap().get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            overwriteTableDataDTO.getDataMap().remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            try {
                dataStructProvider.executeUpdateSql(overwriteTableDTO.getTableName(), overwriteTableDataDTO.getDataMap(), whereSql);
                OverwriteFileTableDTO overwriteFileTableDTO = overwriteTableDataDTO.getFileData();
                if (overwriteFileTableDTO != null) {
                    String fileWhereSql = "where FileId =" + overwriteTableDataDTO.getDataMap().get("FileId");
                    overwriteFileTableDTO.getFileDataMap().remove("FileId");
                    DataStructProvider fileDataStructProvider = overwriteFileTableDTO.getDataStructProvider();
                    fileDataStructProvider.executeUpdateSql(overwriteFileTableDTO.getTableName(), overwriteTableDataDTO.getFileData().getFileDataMap(), fileWhereSql);
                    coreClient.deleteFile(overwriteFileTableDTO.getLocalFileId(), tokenId);
                }
            } catch (Exception e) {
                LogHelper.error("覆盖回滚：更新出错");
            }

        }
    }


    @Override
    public ResultEntity uploadToFtp(List<MultipartFile> multipartFileList, String platCode, String tokenId, Long id, Long fileInfoTableId, Integer dataResourceCategory) {

        UserInfoDTO userInfo = authorize.getUserInfoByTokenId(tokenId);
        List<TempFileVO> tempFileList = new ArrayList<>();

        FtpVO ftpPathVO = getFtpPath(id, fileInfoTableId, platCode, dataResourceCategory, tokenId);
        for (MultipartFile multipartFile : multipartFileList) {
            if (multipartFile != null) {

                String oldFileNameAndSuffix = getBaseFileName(multipartFile.getOriginalFilename());
                String suffix = oldFileNameAndSuffix.substring(oldFileNameAndSuffix.lastIndexOf(".") + 1, oldFileNameAndSuffix.length());
                String oldFileName = oldFileNameAndSuffix.substring(0, oldFileNameAndSuffix.length() - suffix.length() - 1);
                String fileName = oldFileName + "_" + WorkerId.getNextId() + "." + suffix;

                File dest = new File(FILE_PATH + oldFileNameAndSuffix);
                String localFilePath = "";
                Long fileSize = multipartFile.getSize();
                File parentFile = dest.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                try {
                    localFilePath = parentFile + File.separator + fileName + "." + suffix;
                    multipartFile.transferTo(new File(localFilePath));
                    boolean isUpload = FTPUtil.uploadFile(fileServerConfig.getFtp().getHost(), fileServerConfig.getFtp().getPort(), fileServerConfig.getFtp().getUsername(), fileServerConfig.getFtp().getPassword(), ftpPathVO.getFtpPath(), fileName, localFilePath);
                    if (!isUpload) {
                        LogHelper.error("上传文件到ftp出错");

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    LogHelper.error("上传文件出错");
                } finally {
                    File file = new File(localFilePath);
                    file.delete();
                }

                TempFilePO tempFile = new TempFilePO();
                tempFile.setFileId(WorkerId.getNextId(Long.class));
                tempFile.setCreateTime(new Date());
                tempFile.setUpdateTime(new Date());
                tempFile.setFtpPath(ftpPathVO.getFtpPathSave());
                tempFile.setFileName(fileName);
                tempFile.setFileExt(suffix);
                tempFile.setFileSize(fileSize);
                tempFile.setIsTempFile(DCConst.FALSE);
                tempFile.setOrganizationId(userInfo.getOrganizationId());
                tempFile.setUserId(userInfo.getUserId());
                tempFile.setOriginalFileName(oldFileName);
                tempFile.setIsDelete(DCConst.FALSE);
                ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class).addEntity(tempFile);
                TempFileVO tempFileVO = new TempFileVO();
                BeanUtils.copyProperties(tempFile, tempFileVO);
                tempFileVO.setShowFileName(oldFileNameAndSuffix);
                tempFileList.add(tempFileVO);

            }
        }

        return ResultEntity.successMessage(tempFileList);
    }

    private static String getBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(index + 1);
    }


    private FtpVO getFtpPath(Long id, Long fileInfoTableId, String platCode, Integer dataResourceCategory, String tokenId) {

        FtpVO ftpVO = new FtpVO();
        FormTemplatePO formTemplate = null;
        if (id != null) {
            formTemplate = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).selectFormTemplateById(id);

        }
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileInfoTableId,platCode, dataResourceCategory, tokenId);

        String ftpPath;
        String ftpPathSave;
        if (fileInfoTable.getFileRootPath() != null && !StringUtils.isEmpty(fileInfoTable.getFileRootPath())) {
            ftpPath = fileInfoTable.getFileRootPath();
            ftpPathSave = fileInfoTable.getFileRootPath();
        } else {
            ftpPath = "DataCenter";
            ftpPathSave = "DataCenter";
        }

        if (formTemplate != null && !StringUtils.isEmpty(formTemplate.getFilePath())) {
            String templatePath = formTemplate.getFilePath();
            if (!templatePath.startsWith("/")) {
                templatePath = "/" + templatePath;
            }

            ftpPath += File.separator + templatePath;
            ftpPathSave += "/" + templatePath;
        }

        ftpVO.setFtpPath(ftpPath);
        ftpVO.setFtpPathSave(ftpPathSave);

        return ftpVO;

    }

    @Override
    public ResultEntity deleteFtpFile(String platCode, String tokenId, List<Long> fileIdList) {

        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient()) {

            for (Long fileId : fileIdList) {
                TempFilePO tempFile = baseDao.load(fileId, TempFilePO.class);
                client.deleteFile(tempFile.getFtpPath(), tempFile.getFileName());
                tempFile.setIsDelete(DCConst.TRUE);
                tempFile.setIsTempFile(DCConst.FALSE);
                baseDao.updateSelective(tempFile);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return ResultEntity.successMessage(true);
    }


    private boolean deleteFtpByUserId(String tokenId) {
        UserInfoDTO userInfo = authorize.getUserInfoByTokenId(tokenId);
        List<TempFilePO> tempFileList = ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class).selectNotDeletedTempFileList(userInfo.getUserId());

        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient()) {

            for (TempFilePO tempFile : tempFileList) {

                client.deleteFile(tempFile.getFtpPath(), tempFile.getFileName());
                tempFile.setIsDelete(DCConst.TRUE);
                baseDao.updateSelective(tempFile);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public ResultEntity<Boolean> deleteFtpByUserId(String tokenId, String platCode) {

        return ResultEntity.successMessage(deleteFtpByUserId(tokenId));
    }

    @Override
    public ResultEntity<Map> getNextDataRangeValue(GetNextDataRangeValueDTO getNextDataRangeValueDTO) {

        MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
        metadataCommonCodeItemQueryDTO.setCodeTableId(getNextDataRangeValueDTO.getDataRange());
        metadataCommonCodeItemQueryDTO.setPageIndex(-1);

        List<MetadataCommonCodeItemVO> metadataCommonCodeItemList = dataStandardClient.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, getNextDataRangeValueDTO.getPlatCode(), getNextDataRangeValueDTO.getTokenId()).getObj();
        MetadataCommonCodeVO codeTable = dataStandardClient.getMetadataCommonCodeById(getNextDataRangeValueDTO.getDataRange(), getNextDataRangeValueDTO.getPlatCode(), getNextDataRangeValueDTO.getTokenId()).getObj();
        if (CollectionUtils.isEmpty(getNextDataRangeValueDTO.getDataRangeConfigList())) {
            return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, 0, 0));
        }

        List<DataRangeConfigDTO> dataRangeConfigList = getNextDataRangeValueDTO.getDataRangeConfigList();
        Collections.sort(dataRangeConfigList, Comparator.comparingInt(DataRangeConfigDTO::getLevel));

        Integer curLevel = getNextDataRangeValueDTO.getCurLevel();

        Integer i = -1;
        Integer isSelectLevelCount = (int) dataRangeConfigList.stream().filter(s -> s.getSelected()).count();
        for (int j = 0; j < dataRangeConfigList.size(); j++) {

            DataRangeConfigDTO dataRangeConfigDTO = dataRangeConfigList.get(j);
            if (dataRangeConfigDTO.getSelected()) {
                i++;
            }
            if (i.equals(curLevel)) {
                if (!CollectionUtils.isEmpty(metadataCommonCodeItemList)) {
                    DataRangeConfigDTO upOneLevelHaveValue = getUpOneLevelHaveValue(dataRangeConfigDTO, j, dataRangeConfigList);
                    if (j == 0) {
                        if (upOneLevelHaveValue.getValue() == null) {
                            metadataCommonCodeItemList = metadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(upOneLevelHaveValue.getLevel())).collect(Collectors.toList());
                            return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, i, isSelectLevelCount));
                        }

                        metadataCommonCodeItemList = getMetadataCommonCodeItemList(metadataCommonCodeItemList, upOneLevelHaveValue, dataRangeConfigDTO.getLevel(), codeTable.getDataRangeSplitSymbol());
                        return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, i, isSelectLevelCount));
                    }
                    metadataCommonCodeItemList = getMetadataCommonCodeItemList(metadataCommonCodeItemList, upOneLevelHaveValue, dataRangeConfigDTO.getLevel(), codeTable.getDataRangeSplitSymbol());
                    return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, i, isSelectLevelCount));
                }

            }
        }

        return ResultEntity.successMessage(null);

    }

}
