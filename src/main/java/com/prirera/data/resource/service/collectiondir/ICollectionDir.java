/*
 * Declares the service contract for directory property configs, directory scenes, resource
 * directories and their published copies, directory property values, and table and column lookups.
 * Most operations wrap their outcome in ResultEntity. The existence checks return a plain boolean,
 * and the log recorders and deletePublishDirectory return nothing, so for those an implementation
 * can report failure only by throwing. Deletion of configs and scenes comes in pairs: one method
 * takes an id list and answers with a Boolean, and one takes a ListDeleteModelDTO condition and
 * answers with a Map.
 */
package com.prirera.data.resource.service.collectiondir;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.dto.collectiondir.BatchSelectionSaveDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetPropertyInfoDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResDirectoryPropertyDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResPublishDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.collectiondir.ResDirectoryDTO;
import com.prirera.data.resource.entity.dto.collectiondir.ResDirectorySceneDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyClickDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyConfigDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyDTO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPropertyConfigPO;
import com.prirera.data.resource.entity.po.collectiondir.ResPublishDirectoryPO;
import com.prirera.data.resource.entity.vo.collectiondir.GetPropertyInfoVO;
import com.prirera.data.resource.entity.vo.collectiondir.GetResDirectoryPropertyVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryPropertyConfigVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryPropertyVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryResultTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectorySceneVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResPublishDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResPublishDirectoryVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

public interface ICollectionDir {

    /**
     * Returns a raw Map inside the ResultEntity, so its keys and value types are fixed by the
     * implementation rather than by this contract.
     */
    ResultEntity<Map> getResDirectoryPropertyConfigList(DCQueryModelDTO queryModel);

    /**
     * Config order and scene order come from separate methods, this one and getNewSceneOrder, each
     * keyed by an Integer type.
     */
    ResultEntity<Integer> getNewConfigOrder(Integer type);

    /**
     * A plain boolean check taking a code, an id and an Integer type; apart from an exception it
     * has no way to report a failed lookup, so a caller cannot tell that apart from an absent
     * code.
     */
    boolean checkPropertyCodeIsExistByPropertyCode(String propertyCode, Long propertyId, Integer type);

    ResultEntity<ResDirectoryPropertyConfigVO> addResDirectoryPropertyConfig(SaveResDirectoryPropertyConfigDTO saveResDirectoryPropertyConfigDTO);

    /**
     * Unlike the check above, this one takes its first id as a String, a Long user id, a separate
     * Long id, and the Integer type.
     */
    boolean checkPropertyCodeIsExistExceptSelfByPropertyId(String propertyId, Long updateUserId, Long propertyIdInDB, Integer type);

    ResultEntity<ResDirectoryPropertyConfigVO> updateResDirectoryPropertyConfig(SaveResDirectoryPropertyConfigDTO saveResDirectoryPropertyConfigDTO);

    /**
     * Works on a loaded ResDirectoryPropertyConfigPO rather than an id, and answers with a String
     * result instead of a boolean.
     */
    ResultEntity<String> isCanDeleteDirectoryProperty(ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO, String operationUserId);

    ResultEntity<Boolean> delResDirectoryPropertyConfigByPropertyId(List<Long> propertyIdList, String operationUserId);

    ResultEntity<Map<String, Object>> delResDirectoryPropertyConfigByCondition(ListDeleteModelDTO listDeleteModel, String operationUserId);

    /**
     * A single BatchSelectionSaveDTO carries the whole batch, and the outcome is one Boolean for
     * all of it.
     */
    ResultEntity<Boolean> batchSelectionSave(BatchSelectionSaveDTO batchSelectionSaveDTO);

    ResultEntity<List<ResDirectorySceneVO>> getResDirectorySceneList(DCQueryModelDTO queryModel);

    ResultEntity<Integer> getNewSceneOrder(Integer type);

    ResultEntity<ResDirectorySceneVO> saveResDirectoryScene(ResDirectorySceneDTO resDirectorySceneDTO);

    /**
     * Add and update variants of the scene code check: the update form also takes a scene id, and
     * both take a Long type and an Integer category.
     */
    boolean checkAddDataApplyDirExistsSceneCode(String sceneCodeReq, Long typeReq, Integer categoryReq);

    boolean checkUpdateDataApplyDirExistsSceneCode(String sceneCode, Long sceneIdReq, Long typeReq, Integer categoryReq);

    /**
     * Log recorders return void, so callers get nothing to check; this one takes an int operation
     * type and a free-text remark, while recordLogOfDataDirectoryNode also takes a scene id and an
     * int origin.
     */
    void recordLogOfDataDirectory(String operationUserId, String ip, int operationType, String dataResultStr,
                                  String remark);

    ResultEntity<ResDirectorySceneVO> getResDirectoryScene(Long sceneId,
                                                           String userId);

    ResultEntity<Boolean> delResDirectorySceneByIds(List<Long> sceneIdList, String userId);

    ResultEntity<Map<String, Object>> delResDirectorySceneByCondition(ListDeleteModelDTO listDeleteModel,
                                                                      String userId);

    ResultEntity<List<ResDirectoryVO>> getResDirectoryList(DCQueryModelDTO queryModel);

    ResultEntity<List<ResDirectoryVO>> getResDirectoryListBySceneId(Long sceneId, String categoryId);

    ResultEntity<List<ResDirectoryTreeVO>> getResDirectoryTreeListBySceneId(Long typeId, String categoryId);

    /**
     * Takes a request DTO and answers with ResDirectoryResultTreeVO nodes, a different node type
     * from the ResDirectoryTreeVO list returned just above.
     */
    ResultEntity<List<ResDirectoryResultTreeVO>> getResDirectoryTreeList(GetResDirectoryTreeDTO getResDirectoryTreeDTO);

    void recordLogOfDataDirectoryNode(String operationUserId, String ip, Long sceneId, int operationType,
                                      int opLogOrigin, String dataResultStr);

    ResultEntity<ResDirectoryVO> getResDirectory(Long resDirectoryId, String operationUserId);

    /**
     * Takes a whole list of ResDirectoryPO, so one call can log several directories; category,
     * formatter and categoryName are plain Strings supplied by the caller.
     */
    void recordResDirectoryLog(List<ResDirectoryPO> resDirectoryPOList,
                                                     String operationUserId,
                                                     String ip,
                                                     String remark,
                                                     String category,
                                                     String formatter,
                                                     String categoryName);

    ResultEntity<ResDirectoryVO> saveResDirectory(ResDirectoryDTO resDirectoryPO);

    boolean isHasChildResDirectory(Long resDirectoryId);

    ResultEntity<Boolean> deleteResDirectory(Long resDirectoryId, String customUserName);

    /**
     * Returns a primitive int, so there is no null to signal the case where no order exists yet;
     * the value for that case is up to the implementation.
     */
    int getMaxOrderResDirectory(Long parendId, Long directoryId);

    ResultEntity<Boolean> changeResDirectoryPosition(ResDirectoryDTO resDirectoryDTO, String userId);

    ResultEntity<List<ResPublishDirectoryVO>> getResPublishDirectoryList(Long directoryId,
                                                                         String userId);

    ResultEntity<List<ResPublishDirectoryTreeVO>> getResPublishDirectoryTreeList(GetResPublishDirectoryTreeDTO getResPublishDirectoryTreeDTO);

    ResultEntity<Boolean> publishResDirectory(Long directoryId, String userId);

    /**
     * Unlike the other deletes, this receives a loaded ResPublishDirectoryPO plus a boolean sync
     * flag and returns nothing.
     */
    void deletePublishDirectory(ResPublishDirectoryPO resPublishDirectoryPO, boolean sync);

    ResultEntity<List<GetResDirectoryPropertyVO>> getResDirectoryProperty(GetResDirectoryPropertyDTO getResDirectoryPropertyDTO);

    ResultEntity<Boolean> saveResDirectoryProperty(SaveResDirectoryPropertyDTO saveResDirectoryPropertyDTO);

    ResultEntity<List<GetPropertyInfoVO>> getPropertyInfo(GetPropertyInfoDTO getPropertyInfoDTO);

    /**
     * Takes a list of click DTOs with the user id and returns a single ResDirectoryPropertyVO for
     * the whole list.
     */
    ResultEntity<ResDirectoryPropertyVO> saveResDirectoryPropertyClick(List<SaveResDirectoryPropertyClickDTO> saveResDirectoryPropertyClickDTO, String userId);

    /**
     * Both lookups take plain Strings, despite the DTO-style parameter names, and return lists of
     * strings; getColumns also takes a data source id.
     */
    ResultEntity<List<String>> getTables(String getTablesDTO);

    ResultEntity<List<String>> getColumns(String dataSourceId, String getColumnsDTO);
}
