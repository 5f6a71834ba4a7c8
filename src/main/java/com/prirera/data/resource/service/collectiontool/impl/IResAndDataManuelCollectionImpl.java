/*
 * Exposes resource and data variants of the manual data-entry operations as a Spring service. Each
 * method resolves an IManuelCollection implementation by platform code through ServiceUtil and
 * forwards the call to it. Methods that take a DTO first overwrite the DTO's category field with
 * RES or DATA, so the delegate reads the category from the DTO and the caller's object is changed
 * as a side effect. The other methods pass the category as an argument, and no state is held
 * between calls.
 */
package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetDataEditingDetailsDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.collectiontool.IResAndDataManuelCollection;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class IResAndDataManuelCollectionImpl implements IResAndDataManuelCollection {

    /**
     * Writes DATA onto the caller's DTO before delegating, replacing any category the caller had
     * set.
     */
    @Override
    public ResultEntity<FillInTheDataVO> getDataEditingDetailsForData(GetDataEditingDetailsDTO getDataEditingDetailsDTO, String platCode) {
        getDataEditingDetailsDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).getDataEditingDetails(getDataEditingDetailsDTO,platCode);
    }

    /**
     * Same as the data variant, but writes RES.
     */
    @Override
    public ResultEntity<FillInTheDataVO> getDataEditingDetailsForRes(GetDataEditingDetailsDTO getDataEditingDetailsDTO, String platCode) {
        getDataEditingDetailsDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).getDataEditingDetails(getDataEditingDetailsDTO,platCode);
    }

    /**
     * The platform code that selects the implementation is read from the DTO itself, so the DTO
     * must carry it; the category is written before that lookup.
     */
    @Override
    public ResultEntity<Map> deleteDataEditingForData(DeleteDataEditingDTO deleteDataEditingDTO) {
        deleteDataEditingDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(deleteDataEditingDTO.getPlatCode(),IManuelCollection.class)).deleteDataEditing(deleteDataEditingDTO);
    }

    /**
     * RES counterpart of the data delete.
     */
    @Override
    public ResultEntity<Map> deleteDataEditingForRes(DeleteDataEditingDTO deleteDataEditingDTO) {
        deleteDataEditingDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(deleteDataEditingDTO.getPlatCode(),IManuelCollection.class)).deleteDataEditing(deleteDataEditingDTO);
    }

    /**
     * Checked exceptions from the delegate's save propagate to the caller unchanged; the DTO's own
     * platform code picks the implementation.
     */
    @Override
    public ResultEntity<Boolean> saveFillInTheDataForData(SaveFillInTheDataDTO saveFillInTheDataDTO) throws Exception {
        saveFillInTheDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(saveFillInTheDataDTO.getPlatCode(),IManuelCollection.class)).saveFillInTheData(saveFillInTheDataDTO);
    }

    /**
     * RES counterpart; the category is written onto the DTO before the save is delegated.
     */
    @Override
    public ResultEntity<Boolean> saveFillInTheDataForRes(SaveFillInTheDataDTO saveFillInTheDataDTO) throws Exception {
        saveFillInTheDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(saveFillInTheDataDTO.getPlatCode(),IManuelCollection.class)).saveFillInTheData(saveFillInTheDataDTO);
    }

    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdForData(Long directoryId,
                                                                                 String tokenId,
                                                                                 Boolean isCheckIsMaster,
                                                                                 String platCode,
                                                                                 String dirPlatCode) {
        // Passes false for the master check regardless of isCheckIsMaster, plus both the caller's
        // platform code and the directory's platform code.
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).selectFillInTheDataByDirectoryId(directoryId,tokenId,false,platCode, DCConst.DataResourceCategory.DATA,dirPlatCode);
    }

    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdForRes(Long directoryId,
                                                                                String tokenId,
                                                                                Boolean isCheckIsMaster,
                                                                                String platCode,
                                                                                String dirPlatCode) {
        // Same forwarding with category RES; isCheckIsMaster is likewise replaced by false.
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).selectFillInTheDataByDirectoryId(directoryId,tokenId,false,platCode, DCConst.DataResourceCategory.RES,dirPlatCode);
    }

    /**
     * This current-entity query is fixed to the RES category and has no data-category counterpart
     * in this class.
     */
    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdOnlyCurEntity(Long directoryId, String tokenId, String platCode, String dirPlatCode) {
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).selectFillInTheDataByDirectoryIdOnlyCurEntity(directoryId,tokenId,platCode, DCConst.DataResourceCategory.RES,dirPlatCode);
    }

    /**
     * The category is passed third and the token last, an argument order that differs from most
     * other delegates here.
     */
    @Override
    public ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTableForData(Long entityId, String platCode, String tokenId) {
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).checkIsHaveChildTableOrHaveFileTable(entityId,platCode, DCConst.DataResourceCategory.DATA,tokenId);
    }

    /**
     * RES counterpart of the child-table and file-table check.
     */
    @Override
    public ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTableForRes(Long entityId, String platCode, String tokenId) {
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).checkIsHaveChildTableOrHaveFileTable(entityId,platCode, DCConst.DataResourceCategory.RES,tokenId);
    }

    /**
     * Null goes in the id position, while the file list and fileInfoTableId reach the delegate
     * with category DATA.
     */
    @Override
    public ResultEntity uploadToFtpForData(List<MultipartFile> multipartFileList, String platCode, String tokenId, Long id,Long fileInfoTableId) {
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).uploadToFtp(multipartFileList,platCode,tokenId,null,fileInfoTableId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * RES counterpart of the data upload; null again takes the id position.
     */
    @Override
    public ResultEntity uploadToFtpForRes(List<MultipartFile> multipartFileList, String platCode, String tokenId, Long id,Long fileInfoTableId) {
        return ((IManuelCollection)ServiceUtil.getManuelCollectionManager(platCode,IManuelCollection.class)).uploadToFtp(multipartFileList,platCode,tokenId,null,fileInfoTableId, DCConst.DataResourceCategory.RES);
    }

}
