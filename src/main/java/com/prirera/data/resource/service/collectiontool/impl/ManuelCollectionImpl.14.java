package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.file.config.FileServerConfig;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeConfigEntity;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeValidateEntity;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.client.OfficeOnlineClient;
import com.prirera.data.resource.entity.dto.collectiontool.CheckLinkageFieldValueDTO;
import com.prirera.data.resource.entity.dto.collectiontool.DataRangeConfigDTO;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import com.prirera.data.resource.entity.vo.collectiontool.GetNextDataRangeValueVO;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.dcbase.database.IManage;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.ftp.FTPUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {

    /**
     * The level is stepped one down before being compared with isSelectLevelCount, so curLevel 1
     * with isSelectLevelCount 2 gives isLastLevel true. The caller's Integer keeps its value. A
     * null or empty item list yields an empty "nextDataRangeValueVOList".
     */
    private Map convertGetNextDataRangeValueVO(List<MetadataCommonCodeItemVO> metadataCommonCodeItemList, Integer curLevel,
                                               Integer isSelectLevelCount){
        Integer prevLevel = curLevel;
        curLevel++;
        Map map = new HashMap();
        List<GetNextDataRangeValueVO> nextDataRangeValueVOList = new ArrayList<>();
        Boolean isLastLevel = false;
        if (curLevel.equals(isSelectLevelCount)){
            isLastLevel = true;
        }
        if (!CollectionUtils.isEmpty(metadataCommonCodeItemList)){
            for (MetadataCommonCodeItemVO metadataCommonCodeItemVO: metadataCommonCodeItemList) {
                GetNextDataRangeValueVO getNextDataRangeValueVO = new GetNextDataRangeValueVO(metadataCommonCodeItemVO.getCodeValue(), metadataCommonCodeItemVO.getCodeName());
                nextDataRangeValueVOList.add(getNextDataRangeValueVO);
            }
        }
        map.put("isLastLevel",isLastLevel);
        map.put("nextDataRangeValueVOList",nextDataRangeValueVOList);
        return map;
    }

    /**
     * <p>
     * 查找上一层中有值的那一层
     * </p>
     */
    private DataRangeConfigDTO getUpOneLevelHaveValue(DataRangeConfigDTO curDataRangeConfig, int curIndex, List<DataRangeConfigDTO> dataRangeConfigList) {
        // Walks back toward index 0 until a config has a value, so values [A, null, null] from
        // index 2 return index 0. Index 0 is returned even when its own value is null.
        if (curIndex != 0 && curDataRangeConfig.getValue() == null) {
            return getUpOneLevelHaveValue(dataRangeConfigList.get(curIndex - 1), curIndex - 1, dataRangeConfigList);
        } else {
            return curDataRangeConfig;
        }
    }

    private List<MetadataCommonCodeItemVO> getMetadataCommonCodeItemList(List<MetadataCommonCodeItemVO> allMetadataCommonCodeItemList
            , DataRangeConfigDTO topDataRangeConfig, Integer level, String dataRangeSplitSymbol) {
        if (topDataRangeConfig.getValue() != null) {
            // String.split treats dataRangeSplitSymbol as a regular expression, so characters such
            // as "|" or "." must arrive already escaped.
            String[] values = topDataRangeConfig.getValue().split(dataRangeSplitSymbol);
            List<String> valueList = Arrays.asList(values);
            // An empty array comes only from a value made up entirely of separators, such as ",,"
            // split by ",". No value is then selected, so every item at the target level is
            // offered.
            if (values.length == 0) {
                List<MetadataCommonCodeItemVO> curMatchMetadataCommonCodeItemVOList = allMetadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(level)).collect(Collectors.toList());
                return curMatchMetadataCommonCodeItemVOList;
            }
            // 查找出满足条件的那部分
            List<MetadataCommonCodeItemVO> topMetadataCommonCodeItemList
                    = allMetadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(topDataRangeConfig.getLevel()) && valueList.contains(s.getCodeValue())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(topMetadataCommonCodeItemList)){
                // 上层选择的值在码表中没有匹配项
                return topMetadataCommonCodeItemList;
            }
            //查询所有子集
            List<MetadataCommonCodeItemVO> matchMetadataCommonCodeItemVOList = new ArrayList<>();
            for (MetadataCommonCodeItemVO metadataCommonCodeItemVO : topMetadataCommonCodeItemList) {
                // Gathers direct children by code_parent_id; findNextMetadataCommonCodeItemList
                // then descends the rest of the way to the target level.
                List<MetadataCommonCodeItemVO> childItems = allMetadataCommonCodeItemList.stream().filter(s -> Objects.equals(s.getCode_parent_id(), metadataCommonCodeItemVO.getCodeItemId())).collect(Collectors.toList());
                matchMetadataCommonCodeItemVOList.addAll(childItems);
            }
            List<MetadataCommonCodeItemVO> curList = findNextMetadataCommonCodeItemList(allMetadataCommonCodeItemList, matchMetadataCommonCodeItemVOList, level);
            return curList;
        } else {
            List<MetadataCommonCodeItemVO> curMatchMetadataCommonCodeItemVOList = allMetadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(level)).collect(Collectors.toList());
            return curMatchMetadataCommonCodeItemVOList;
        }
    }

    /**
     * Depth-first. An item already on the target level is kept, and any other item is replaced by
     * its descendants on that level. A branch that ends above the level contributes nothing. The
     * result keeps the input order.
     */
    private List<MetadataCommonCodeItemVO> findNextMetadataCommonCodeItemList(List<MetadataCommonCodeItemVO> allMetadataCommonCodeItemList, List<MetadataCommonCodeItemVO> matchMetadataCommonCodeItemList, Integer level){
        if (CollectionUtils.isEmpty(matchMetadataCommonCodeItemList)) {
            return new ArrayList<>();
        }
        List<MetadataCommonCodeItemVO> nextLevelItems = new ArrayList<>();
        for (MetadataCommonCodeItemVO metadataCommonCodeItem : matchMetadataCommonCodeItemList) {
            if (metadataCommonCodeItem.getLevel().equals(level)) {
                nextLevelItems.add(metadataCommonCodeItem);
            } else {
                List<MetadataCommonCodeItemVO> childItems = allMetadataCommonCodeItemList.stream().filter(s -> Objects.equals(s.getCode_parent_id(), metadataCommonCodeItem.getCodeItemId())).collect(Collectors.toList());
                nextLevelItems.addAll(findNextMetadataCommonCodeItemList(allMetadataCommonCodeItemList, childItems, level));
            }
        }
        return nextLevelItems;
    }

    @Override
    public ResultEntity checkLinkageFieldValue(CheckLinkageFieldValueDTO checkLinkageFieldValue) {
        //1、校验当前字段是否作为其他字段的联动字段
        Map<Long, List<DataRangeConfigEntity>> allDataRangeAndConfig = new HashMap<>();
        DataRangeValidateEntity curDataRangeValidateEntity = checkLinkageFieldValue.getCurDataRangeValidate();
        List<DataRangeValidateEntity> allDataRangeValidateList = checkLinkageFieldValue.getAllDataRangeValidateList();
        // Fields with no code table, no configs or no value take no part in the check.
        for (DataRangeValidateEntity field : allDataRangeValidateList) {
            if (field.getCodeTableId() == null || field.getConfigs() == null || field.getValue() == null) {
                continue;
            }
            // A field is recorded only when none of its unselected configs links to the current
            // field. The map is keyed by code table, so a later field with the same table replaces
            // an earlier one.
            List<DataRangeConfigEntity> linkageFieldDataRangeConfigs = field.getConfigs().stream().filter(s -> !s.getSelected() && Objects.equals(curDataRangeValidateEntity.getFieldId(), s.getLinkFieldId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(linkageFieldDataRangeConfigs)) {
                allDataRangeAndConfig.put(field.getCodeTableId(), field.getConfigs());
            }
        }

        if (!allDataRangeAndConfig.isEmpty()) {
            List<List<MetadataCommonCodeItemVO>> matchItems = new ArrayList<>();
            for (Long codeTableId : allDataRangeAndConfig.keySet()) {
                MetadataCommonCodeVO codeTable = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(codeTableId, checkLinkageFieldValue.getPlatCode(), checkLinkageFieldValue.getTokenId()).getObj();
                List<MetadataCommonCodeItemVO> allMetadataCommonCodeItem = CollectionToolHelper.getCommonCodeItems(codeTableId, checkLinkageFieldValue.getPlatCode(), checkLinkageFieldValue.getTokenId());
                List<MetadataCommonCodeItemVO> curMatchItems = new ArrayList<>();
                // The list is registered before it is filled, and later additions show up through
                // the same reference.
                matchItems.add(curMatchItems);
                List<DataRangeConfigEntity> configs = allDataRangeAndConfig.get(codeTableId);
                // 配置排序
                configs = configs.stream().sorted(Comparator.comparing(DataRangeConfigEntity::getLevel)).collect(Collectors.toList());
                for (int i = 0; i < configs.size(); i++) {
                    DataRangeConfigEntity curDataRangeConfig = configs.get(i);

                    if (!curDataRangeConfig.getSelected() && curDataRangeConfig.getLinkFieldId().equals(curDataRangeValidateEntity.getFieldId())) {
                        // 联动选项值
                    } else {
                        // 不是联动的值
                        if (!curDataRangeConfig.getSelected()) {
                            DataRangeValidateEntity dataRangeValidateEntity = allDataRangeValidateList.stream().filter(s -> s.getFieldId().equals(curDataRangeConfig.getLinkFieldId())).findFirst().orElse(null);
                            if (dataRangeValidateEntity != null && dataRangeValidateEntity.getValue() != null) {
                                String[] values = dataRangeValidateEntity.getValue().split("");

                            } else {
                                // When the linked field has no value, every item on this config's
                                // level is a candidate.
                                List<MetadataCommonCodeItemVO> curMetadataCommonCodeItems = allMetadataCommonCodeItem.stream().filter(s -> Objects.equals(s.getLevel(), curDataRangeConfig.getLevel())).collect(Collectors.toList());
                                curMatchItems.addAll(curMetadataCommonCodeItems);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static final Map<String, String> DOC_TYPE_MAP = new HashMap<>();

    @Autowired
    private OfficeOnlineClient officeonlineclient;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    FileServerConfig fileServerConfig;

    /**
     * On a non-2xx response, or when writing the local file fails, an empty TempFilePO is returned
     * with no fields set.
     */
    private TempFilePO downloadFileAndUploadToFtp(String fileId, String tokenId,  String saveFtpPath, String localTempPath, UserInfoDTO userInfo){
        ResponseEntity<byte[]> response = officeonlineclient.downloadFile(fileId, tokenId);
        TempFilePO tempFile = new TempFilePO();
        if (response.getStatusCode().is2xxSuccessful()) {
            Map docInfoMap =  (Map)officeonlineclient.getDocInfo(fileId, tokenId).getObj();
            String oldFileName = docInfoMap.get("name").toString();
            // The file name becomes name + "_" + the next WorkerId + "." + the extension that
            // DOC_TYPE_MAP gives for the document type.
            String newFileName = docInfoMap.get("name") + "_" + WorkerId.getNextId() + "." + DOC_TYPE_MAP.get(docInfoMap.get("type"));
            try {
                // Java nio 写入文件
                Path path = Paths.get(localTempPath);
                // A failure to create the directory is only logged. The write below then fails and
                // ends in the IOException handler.
                if (!Files.exists(path)){
                    try {
                        Files.createDirectories(path);
                    } catch (IOException e) {
                        LogHelper.error("文件夹创建失败:" + e.getMessage());
                    }
                }
                Path filePath = Paths.get(localTempPath , newFileName);
                // Files.write with no options creates the file or truncates an existing one.
                Files.write( filePath , (byte[])response.getBody());
                File file =  filePath.toFile();
                FTPUtil.uploadFile(fileServerConfig.getFtp().getHost(),
                        fileServerConfig.getFtp().getPort(),fileServerConfig.getFtp().getUsername(),
                        fileServerConfig.getFtp().getPassword(),saveFtpPath, file.getName(), file.getPath());
                String suffix = DOC_TYPE_MAP.get(docInfoMap.get("type"));
                tempFile.setCreateTime(new Date());
                tempFile.setUpdateTime(new Date());
                tempFile.setFileName(newFileName);
                tempFile.setFileExt(suffix);
                // The size is parsed as a double and rounded, so both "1024" and "1024.0" give
                // 1024. A non-numeric size throws NumberFormatException, which is not caught here.
                tempFile.setFileSize(Math.round(Double.parseDouble(docInfoMap.get("size").toString())));
                tempFile.setOrganizationId(userInfo.getOrganizationId());
                tempFile.setUserId(userInfo.getUserId());
                tempFile.setOriginalFileName(oldFileName);
                tempFile.setFtpPath(saveFtpPath);

                // The local copy is removed after the upload, so the record refers only to the FTP
                // path.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            LogHelper.error("文件下载失败，状态码："+ response.getStatusCodeValue());
        }
        return tempFile;
    }

    public void deleteFolder(File folder) {
        // A path that is missing or is a plain file is only logged, and nothing is deleted.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                // Children go first because a directory can only be deleted once it is empty.
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFolder(file);
                    } else {
                        file.delete();
                    }
                }
            }
            folder.delete();
            LogHelper.info(String.format("文件夹【%s】删除成功", folder.getAbsolutePath()));
        } else {
            LogHelper.error(String.format("文件夹【%s】不存在或不是一个文件夹", folder.getAbsolutePath()));
        }
    }

}
