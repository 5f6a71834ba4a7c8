/*
 * Imports entity definitions from the "Standard" platform's directories, entities and fields into
 * a caller's target platform, and keeps any physical table in step. getImportStandardDirectoryTree
 * and getImportStandardEntitiesAndFields are read-only previews. The first returns a tree of
 * importable directories, each with a selectable flag. The second lists, for each chosen
 * directory, its entity, a target directory path and a field list in which fields that exist only
 * on the previously imported copy are flagged as deleted. importStandardEntities then checks or
 * creates each target entity, registers the batch with the standard client, copies entity-level
 * metadata and saves field metadata, adjusting data item instance counts and altering or dropping
 * table columns. Per-entity state passes between these steps in ImportCheckStandardEntityDTO
 * objects, and failures are gathered as message strings instead of being thrown.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.IAuthorize;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.EntityDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.FieldDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.ImportMedataEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeConfigEntityVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.version.VersionContentVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.GetImportDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.metadata.GetImportEntitiesAndFieldsDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportCheckStandardEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportStandardEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.GetImportDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.metadata.GetImportEntitiesAndFieldsVO;
import com.prirera.data.resource.entity.vo.metadata.ImportFieldVO;
import com.prirera.data.resource.entity.vo.metadata.ImportStandardEntitiesVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IImportStandardEntity;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.StringUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Holds only injected collaborators and two constants. Every public call passes platCode, tokenId
 * and a data resource category down through its helpers as arguments instead of keeping them in
 * fields.
 */
public abstract class ImportStandardEntityManager implements IImportStandardEntity, IManage {

    /**
     * Remote client for the standard service. Directory-to-business-id lookups, metadata item
     * definitions and values, entity and field saves, data item records and their instance counts
     * all go through it. It is package-private, unlike the other two injected fields.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Resolves the caller's tokenId to a user, whose id and organization are stamped on any
     * directory and entity created during an import.
     */
    @Autowired
    private IAuthorize iAuthorize;

    /**
     * Queried per platform before each column alter or drop. When history is enabled, the same
     * change is repeated on the table named with HISTORY_TABLE_SUFFIX.
     */
    @Autowired
    private HistoryTableManager historyTableManager;

    /**
     * Platform code of the import source. Reads of source directories, entities, fields and
     * versions use this code, while reads and writes of the import target use the caller's
     * platCode. Swapping the two in a call would read or write the wrong side.
     */
    private static final String STANDARD_PLAT_CODE = "Standard";
    /**
     * Appended to an entity table name to address its history table; for example, table "t_order"
     * becomes "t_order_history".
     */
    private static final String HISTORY_TABLE_SUFFIX = "_history";

    /**
     * Builds the directory tree offered for import. Only table-type directories that the standard
     * client reports as importable are searched, optionally narrowed by a name pattern.
     * convertToGetImportDirectories flags each node as selectable or not; nodes are then linked
     * under their parents and sorted by directoryOrder at every level. When the DAO finds no table
     * directories, an empty list is returned without any remote call.
     */
    @Override
    public ResultEntity<List<GetImportDirectoryTreeVO>> getImportStandardDirectoryTree(GetImportDirectoryTreeDTO getImportDirectoryTreeDTO) {
        // Flat list of every node built. Parent links are resolved against this list later, so a
        // node whose parent is missing from it never appears in the tree.
        List<GetImportDirectoryTreeVO> allGetImportDirectories = new ArrayList<>();
        List<GetImportDirectoryTreeVO> topGetImportDirectories = new LinkedList<>();

        // Stays null unless table directories exist, and is only read inside the branch that fills
        // it.
        Map<Long, FieldDefaultPropertyDTO> directoryIdAndFieldDefaultPropertyMap = null;
        String directoryName = null;
        // A blank name means no filter. Otherwise the trimmed name is escaped so that underscore,
        // percent and backslash match literally in a LIKE query; for example, "a_b" becomes
        // "a\_b".
        if (!StringUtil.isBlank(getImportDirectoryTreeDTO.getName())) {
            directoryName = handleLikeSql(getImportDirectoryTreeDTO.getName());
        }

        // 查询表类目录，再过滤出允许导入的目录
        List<Long> directoryTableIds = ((IMetadataDao) ServiceUtil.getMetadataDao(STANDARD_PLAT_CODE, IMetadataDao.class)).getAllDirectoryTableIds();

        // With no table directories, topGetImportDirectories stays the empty list created above
        // and is returned as is.
        if (!CollectionUtils.isEmpty(directoryTableIds)) {

            // Keys of the returned map are the directory ids allowed for import. Values are the
            // matching source entity ids, which this method does not use.
            ResultEntity<Map<Long, Long>> directoryIdAndEntityInfoResultEntity = dataStandardClient.getAllowImportDirs(getImportDirectoryTreeDTO.getPlatCode(), getImportDirectoryTreeDTO.getTokenId(), getImportDirectoryTreeDTO.getDataResourceCategory(), directoryTableIds);
            Map<Long, Long> directoryIdAndEntityIdMap = directoryIdAndEntityInfoResultEntity.getObj();

            // Only the allowed ids, not all table directory ids, go to the DAO query, so a
            // disallowed directory is excluded even when its name matches.
            List<Long> filteredDirectoryIds = new ArrayList<>(directoryIdAndEntityIdMap.keySet());

            // The name pattern and the allowed ids both narrow this query, and its result is the
            // whole node set of the tree. Any parent a node refers to must therefore be in it for
            // that node to be reachable from a root.
            List<MetadataDirectoryPO> metadataDirectories = ((IMetadataDao) ServiceUtil.getMetadataDao(STANDARD_PLAT_CODE, IMetadataDao.class)).selectRecursionParentDirectoryByNameAndDirIds(directoryName, filteredDirectoryIds);

            //判断目录在标准体系中是否已经导入
            directoryIdAndFieldDefaultPropertyMap = getDirectoryIdAndFieldDefaultPropertyMap(getImportDirectoryTreeDTO.getPlatCode(), getImportDirectoryTreeDTO.getTokenId(), getImportDirectoryTreeDTO.getDataResourceCategory(), metadataDirectories, STANDARD_PLAT_CODE);

            //metadataDirectories 会根据名称匹配相关目录

            convertToGetImportDirectories(allGetImportDirectories, metadataDirectories, topGetImportDirectories, directoryIdAndFieldDefaultPropertyMap, getImportDirectoryTreeDTO.getTargetDirectoryId(), getImportDirectoryTreeDTO.getPlatCode(), getImportDirectoryTreeDTO.getDataResourceCategory());

            // Roots are recomputed from the flat list as nodes with a null parent id, replacing
            // the list filled during conversion. Sorting uses natural order on directoryOrder, so
            // a null order on any root makes the sort throw.
            topGetImportDirectories = allGetImportDirectories.stream().filter(s -> s.getParentDirectoryId() == null)
                    .sorted(Comparator.comparing(GetImportDirectoryTreeVO::getDirectoryOrder, Comparator.naturalOrder())).collect(Collectors.toList());
            // Attaches sorted children to each root, depth first.
            assembleGetImportDirectoryTree(topGetImportDirectories, allGetImportDirectories);
        }
        // Wrapped as a success result even when the tree is empty.
        return ResultEntity.successMessage(topGetImportDirectories);
    }

    /**
     * Narrows the directories to entity directories (type ITEM_INFO) before the lookup. Folder
     * directories are therefore absent from the returned map, and convertToGetImportDirectories
     * always marks them selectable.
     */
    private Map<Long, FieldDefaultPropertyDTO> getDirectoryIdAndFieldDefaultPropertyMap(String platCode, String tokenId, Integer dataResourceCategory, List<MetadataDirectoryPO> metadataDirectories, String selectPlatCode) {
        List<Long> directoryIds = metadataDirectories.stream()
                .filter(s -> s.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO))
                .map(MetadataDirectoryPO::getDirectoryId)
                .collect(Collectors.toList());
        Map<Long, FieldDefaultPropertyDTO> directoryIdAndFieldDefaultPropertyMap = getDirectoryIdAndFieldDefaultBasePropertyMap(platCode, tokenId, dataResourceCategory, directoryIds, selectPlatCode);
        return directoryIdAndFieldDefaultPropertyMap;
    }

    /**
     * Joins in two hops. Source directory id maps to a business id on selectPlatCode, then
     * business id maps to the target platform's FieldDefaultPropertyDTO on platCode. A directory
     * with no business id, or whose business id has no entry on the target side, is left out of
     * the result. Example: {10→500, 11→null} joined with {500→P} gives {10→P}.
     */
    private Map<Long, FieldDefaultPropertyDTO> getDirectoryIdAndFieldDefaultBasePropertyMap(String platCode, String tokenId, Integer dataResourceCategory, List<Long> directoryIds, String selectPlatCode) {
        // 查询实体元数据目录 ID 对应的 businessId
        ResultEntity<Map<Long, Long>> directoryIdAndBusinessIdResultEntity = dataStandardClient.getBusinessIdsByDirectoryIds(directoryIds, dataResourceCategory, selectPlatCode, tokenId);
        Map<Long, Long> directoryIdAndBusinessIdMap = directoryIdAndBusinessIdResultEntity.getObj();
        List<Long> businessIds = new ArrayList<>(directoryIdAndBusinessIdMap.values());

        // Null business ids are dropped before the second call so the client is not asked about
        // them; getMappedValues skips those directories as well.
        businessIds = businessIds.stream().filter(s -> s != null).collect(Collectors.toList());

        ResultEntity<Map<Long, FieldDefaultPropertyDTO>> businessIdAndFieldDefaultPropertyResultEntity = dataStandardClient.getFieldDefaultPropertyByBusinessIds(businessIds, dataResourceCategory, platCode, tokenId);
        Map<Long, FieldDefaultPropertyDTO> businessIdAndFieldDefaultPropertyMap = businessIdAndFieldDefaultPropertyResultEntity.getObj();
        return getMappedValues(directoryIdAndBusinessIdMap, businessIdAndFieldDefaultPropertyMap);
    }

    /**
     * Joins two maps through the first map's values, returning a new HashMap and leaving both
     * inputs unchanged. For each entry whose value is non-null and present as a key in map2, key
     * maps to map2's value for it. A map2 entry whose value is null is still copied as null, which
     * is why callers check both containsKey and a non-null value.
     */
    public <K, V1, V2> Map<K, V2> getMappedValues(Map<K, V1> map1, Map<V1, V2> map2) {
        Map<K, V2> resultMap = new HashMap<>();

        // 遍历第一个 Map 的键值对
        for (Map.Entry<K, V1> entry : map1.entrySet()) {
            K key = entry.getKey();
            V1 value1 = entry.getValue();

            // 检查 value1 是否存在于 map2 的键集合中
            if (value1 != null && map2.containsKey(value1)) {
                // May be null when map2 holds a null for this key; it is stored anyway.
                V2 value2 = map2.get(value1);

                // 将 key 和 value2 存入结果 Map
                resultMap.put(key, value2);
            }
        }

        return resultMap;
    }


    /**
     * Copies each directory row into a view object with BeanUtils and decides isSelect. A
     * directory without an imported counterpart is always selectable. For an imported one, the
     * entity's current directory is looked up on the target platform, and the node is selectable
     * when no target directory was requested or when that directory's parent equals the requested
     * target. Example: an imported entity in directory 77 whose parent is 5 gives TRUE for target
     * 5, FALSE for target 6 and TRUE for no target.
     */
    private void convertToGetImportDirectories(List<GetImportDirectoryTreeVO> allGetImportDirectories, List<MetadataDirectoryPO> metadataDirectories, List<GetImportDirectoryTreeVO> getImportDirectories, Map<Long, FieldDefaultPropertyDTO> directoryIdAndFieldDefaultPropertyMap, Long targetDirectoryId, String platCode, Integer dataCategory) {
        for (MetadataDirectoryPO metadataDirectoryPO : metadataDirectories) {
            GetImportDirectoryTreeVO getImportDirectoryTreeVO = new GetImportDirectoryTreeVO();
            // Property copy by matching names, so directory id, parent id, name and order reach
            // the view object only where the two classes share those property names.
            BeanUtils.copyProperties(metadataDirectoryPO, getImportDirectoryTreeVO);

            if (directoryIdAndFieldDefaultPropertyMap.containsKey(metadataDirectoryPO.getDirectoryId()) && directoryIdAndFieldDefaultPropertyMap.get(metadataDirectoryPO.getDirectoryId()) != null) {
                FieldDefaultPropertyDTO fieldDefaultPropertyDTO = directoryIdAndFieldDefaultPropertyMap.get(metadataDirectoryPO.getDirectoryId());
                // The directory stored in the default property is the target-side entity
                // directory, not the source one. Its parent is the directory a user would pick as
                // the import target.
                Long importedDirectoryId = fieldDefaultPropertyDTO.getDirectoryId();

                // 查询已导入实体所在目录，判断其父目录是否为目标目录
                ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(importedDirectoryId, platCode, dataCategory);

                if (targetDirectoryId != null && targetDirectoryId.equals(resAndDataDirectoryDTO.getParentDirectoryId())) {
                    getImportDirectoryTreeVO.setIsSelect(DCConst.TRUE);
                } else if (targetDirectoryId == null) {
                    getImportDirectoryTreeVO.setIsSelect(DCConst.TRUE);
                } else {
                    getImportDirectoryTreeVO.setIsSelect(DCConst.FALSE);
                }
            } else {
                getImportDirectoryTreeVO.setIsSelect(DCConst.TRUE);
            }
            // Each node is added to both lists. The caller later discards getImportDirectories and
            // rebuilds roots from allGetImportDirectories.
            getImportDirectories.add(getImportDirectoryTreeVO);
            allGetImportDirectories.add(getImportDirectoryTreeVO);
        }
    }

    /**
     * Returns the display path from the root down to directoryId, or null for a null id. Example:
     * for id C with ancestors C (parent B), B (parent A) and A (no parent), the result is "A\B\C".
     * The list from MetadataManager must hold directoryId itself and every ancestor; a missing one
     * makes Optional.get throw NoSuchElementException.
     */
    private String getPath(Long directoryId, String platCode, Integer dataCategory) {
        if (directoryId == null) {
            return null;
        } else {

            // Filled child first, then reversed so the root comes first.
            List<ResAndDataDirectoryDTO> sortedResAndDataDirectoryList = new LinkedList<>();

            List<ResAndDataDirectoryDTO> metadataDirectories = MetadataManager.getParentDirectoryByDirectoryId(directoryId, dataCategory, platCode);

            // The requested directory must be in the ancestor list returned for it; otherwise
            // get() throws.
            ResAndDataDirectoryDTO curResAndDataDirectoryDTO = metadataDirectories.stream().filter(s -> s.getDirectoryId().equals(directoryId)).findFirst().get();
            sortedResAndDataDirectoryList.add(curResAndDataDirectoryDTO);
            findRecursionParent(curResAndDataDirectoryDTO, metadataDirectories, sortedResAndDataDirectoryList);
            Collections.reverse(sortedResAndDataDirectoryList);
            // "\\" in Java source is a single backslash character, so segments are separated by
            // one backslash.
            return sortedResAndDataDirectoryList.stream().map(ResAndDataDirectoryDTO::getDirectoryName).collect(Collectors.joining("\\"));
        }
    }

    /**
     * Appends each ancestor of the current directory, nearest first, recursing until it reaches a
     * directory with a null parent id. The parent chain must end at such a directory inside
     * metadataDirectories for the recursion to stop.
     */
    private void findRecursionParent(ResAndDataDirectoryDTO curResAndDataDirectoryDTO, List<ResAndDataDirectoryDTO> metadataDirectories, List<ResAndDataDirectoryDTO> sortedResAndDataDirectoryList) {
        if (curResAndDataDirectoryDTO.getParentDirectoryId() != null) {
            ResAndDataDirectoryDTO parentResAndDataDirectoryDTO = metadataDirectories.stream().filter(s -> s.getDirectoryId().equals(curResAndDataDirectoryDTO.getParentDirectoryId())).findFirst().get();
            sortedResAndDataDirectoryList.add(parentResAndDataDirectoryDTO);
            findRecursionParent(parentResAndDataDirectoryDTO, metadataDirectories, sortedResAndDataDirectoryList);
        }
    }


    /**
     * Attaches children depth first. For each node, every entry of the flat list whose
     * parentDirectoryId equals the node's id becomes its child list, sorted by order, and the
     * recursion then handles those children. Ids are compared with Objects.equals, so null ids do
     * not throw. The flat list is scanned once per node, so the cost grows with the square of the
     * node count.
     */
    private void assembleGetImportDirectoryTree(List<GetImportDirectoryTreeVO> curGetImportDirectories, List<GetImportDirectoryTreeVO> allGetImportDirectories) {
        if (!CollectionUtils.isEmpty(curGetImportDirectories)) {
            for (GetImportDirectoryTreeVO getImportDirectoryTreeVO : curGetImportDirectories) {
                List<GetImportDirectoryTreeVO> children = allGetImportDirectories.stream().filter(s -> Objects.equals(getImportDirectoryTreeVO.getDirectoryId(), s.getParentDirectoryId()))
                        .sorted(Comparator.comparing(GetImportDirectoryTreeVO::getDirectoryOrder, Comparator.naturalOrder())).collect(Collectors.toList());
                // Every reachable node receives a list, possibly empty, rather than null.
                getImportDirectoryTreeVO.setChildren(children);
                assembleGetImportDirectoryTree(children, allGetImportDirectories);
            }
        }
    }

    /**
     * Escapes a user-entered name for a LIKE pattern. The backslash is doubled first; doing it
     * after the other replacements would also double the backslashes they insert, turning "a_b"
     * into "a\\_b" instead of "a\_b". Leading and trailing spaces are trimmed, and a null argument
     * throws NullPointerException.
     */
    private String handleLikeSql(String param) {
        Objects.requireNonNull(param);
        String result = param.trim()
                .replace("\\", "\\\\")
                .replace("_", "\\_")
                .replace("%", "\\%");
        return result;
    }

    /**
     * For each requested source directory, describes the entity that would be imported: its name
     * and id, the directory it would land in, that directory's path, and the field list built by
     * getFields. Both remote lookups run once for the whole id list, before the loop. A source
     * directory that cannot be found is skipped, so the result can be shorter than the request.
     */
    @Override
    public ResultEntity<List<GetImportEntitiesAndFieldsVO>> getImportStandardEntitiesAndFields(GetImportEntitiesAndFieldsDTO getImportEntitiesAndFieldsDTO) {
        List<GetImportEntitiesAndFieldsVO> result = new LinkedList<>();

        List<Long> sourceDirectoryIds = getImportEntitiesAndFieldsDTO.getSourceDirectoryIds();
        // Maps directory id to the default property of the already imported entity on the caller's
        // platform. A directory absent from this map has not been imported.
        Map<Long, FieldDefaultPropertyDTO> directoryIdAndFieldDefaultPropertyMap = getDirectoryIdAndFieldDefaultBasePropertyMap(getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getTokenId(), getImportEntitiesAndFieldsDTO.getDataResourceCategory(), sourceDirectoryIds, STANDARD_PLAT_CODE);

        ResultEntity<Map<Long, Long>> directoryIdAndEntityInfoResultEntity = dataStandardClient.getAllowImportDirs(getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getTokenId(), getImportEntitiesAndFieldsDTO.getDataResourceCategory(), sourceDirectoryIds);
        // Maps directory id to source entity id for the directories the client allows. A directory
        // missing here is given a null sourceEntityId.
        Map<Long, Long> directoryIdAndEntityIdMap = directoryIdAndEntityInfoResultEntity.getObj();


        for (Long sourceDirectoryId : sourceDirectoryIds) {
            ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(sourceDirectoryId, STANDARD_PLAT_CODE, getImportEntitiesAndFieldsDTO.getDataResourceCategory());
            if (resAndDataDirectoryDTO != null) {
                GetImportEntitiesAndFieldsVO getImportEntitiesAndFieldsVO = new GetImportEntitiesAndFieldsVO();
                // The entity shown is named after its source directory, since an entity directory
                // and its entity share a name when created by addDirectoryAndEntity.
                getImportEntitiesAndFieldsVO.setSourceEntityName(resAndDataDirectoryDTO.getDirectoryName());
                getImportEntitiesAndFieldsVO.setSourceDirectoryId(resAndDataDirectoryDTO.getDirectoryId());
                // 获取标准体系库中原始实体ID
                if (directoryIdAndEntityIdMap.containsKey(sourceDirectoryId)) {
                    getImportEntitiesAndFieldsVO.setSourceEntityId(directoryIdAndEntityIdMap.get(sourceDirectoryId));
                }


                // Already imported: the target directory is forced to the parent of the imported
                // entity's directory, whatever the request asked. The field list is diffed against
                // the imported entity, so fields removed at the source show up as deleted.
                if (directoryIdAndFieldDefaultPropertyMap.containsKey(sourceDirectoryId)) {
                    FieldDefaultPropertyDTO fieldDefaultPropertyDTO = directoryIdAndFieldDefaultPropertyMap.get(resAndDataDirectoryDTO.getDirectoryId());
                    if (fieldDefaultPropertyDTO != null) {
                        // The imported entity's own directory on the caller's platform. For
                        // example, an entity directory 77 under directory 5 sets targetDirectoryId
                        // to 5.
                        ResAndDataDirectoryDTO targetResAndDataDirectory = MetadataManager.selectDirectoryByDirectoryId(fieldDefaultPropertyDTO.getDirectoryId(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getDataResourceCategory());
                        getImportEntitiesAndFieldsVO.setTargetDirectoryId(targetResAndDataDirectory.getParentDirectoryId());
                        getImportEntitiesAndFieldsVO.setTargetDirectoryPath(getPath(targetResAndDataDirectory.getParentDirectoryId(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getDataResourceCategory()));
                        getImportEntitiesAndFieldsVO.setFields(getFields(getImportEntitiesAndFieldsVO.getSourceEntityId(), fieldDefaultPropertyDTO.getEntityId()
                                , getImportEntitiesAndFieldsDTO.getDataResourceCategory(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getTokenId()));
                    } else {
                        // The key is present but maps to null, so this is handled like a first
                        // import, using the requested target directory if one was given.
                        if (getImportEntitiesAndFieldsDTO.getTargetDirectoryId() != null) {
                            getImportEntitiesAndFieldsVO.setTargetDirectoryPath(getPath(getImportEntitiesAndFieldsDTO.getTargetDirectoryId(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getDataResourceCategory()));
                            getImportEntitiesAndFieldsVO.setTargetDirectoryId(getImportEntitiesAndFieldsDTO.getTargetDirectoryId());
                        }
                        getImportEntitiesAndFieldsVO.setFields(getFields(getImportEntitiesAndFieldsVO.getSourceEntityId(), null, getImportEntitiesAndFieldsDTO.getDataResourceCategory(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getTokenId()));
                    }
                } else {
                    // Never imported: when a target was requested, it is both the target id and
                    // the source of the path; otherwise both stay null. Fields come from the
                    // source entity alone.
                    if (getImportEntitiesAndFieldsDTO.getTargetDirectoryId() != null) {
                        getImportEntitiesAndFieldsVO.setTargetDirectoryPath(getPath(getImportEntitiesAndFieldsDTO.getTargetDirectoryId(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getDataResourceCategory()));
                        getImportEntitiesAndFieldsVO.setTargetDirectoryId(getImportEntitiesAndFieldsDTO.getTargetDirectoryId());
                    }
                    getImportEntitiesAndFieldsVO.setFields(getFields(getImportEntitiesAndFieldsVO.getSourceEntityId(), null, getImportEntitiesAndFieldsDTO.getDataResourceCategory(), getImportEntitiesAndFieldsDTO.getPlatCode(), getImportEntitiesAndFieldsDTO.getTokenId()));
                }
                result.add(getImportEntitiesAndFieldsVO);
            }
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Lists the fields the user sees for an import. Every info item of the source entity on the
     * standard platform is listed with isDelete FALSE and its info item id. When a target entity
     * is given, its info items that reference a business field are compared by business id against
     * the source items. Each one without a source counterpart is appended with isDelete TRUE.
     * Example: source business ids {100, 101} and target references {100, 102} give three entries,
     * the last being 102 marked as deleted.
     */
    private List<ImportFieldVO> getFields(Long sourceEntityId, Long targetEntityId, Integer dataResourceCategory
            , String platCode, String tokenId) {

        List<ImportFieldVO> importFieldList = new ArrayList<>();

        // Stays empty when there is no imported target entity, so the result then holds only
        // source fields.
        List<MetadataEntityInfoItemPO> targetMetadataEntityInfoItems = new ArrayList<>();
        if (targetEntityId != null) {
            targetMetadataEntityInfoItems = MetadataManager.getEntityInfoItemsByEntityId(targetEntityId, dataResourceCategory, platCode, tokenId);
        }

        // Only target items that reference a business field can be matched against the source, so
        // the others are dropped.
        targetMetadataEntityInfoItems = targetMetadataEntityInfoItems.stream().filter(s -> s.getRefBizFieldId() != null).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two target items reference the same
        // business field id.
        Map<Long, MetadataEntityInfoItemPO> targetMetadataEntityInfoItemsMap = targetMetadataEntityInfoItems.stream().collect(Collectors.toMap(MetadataEntityInfoItemPO::getRefBizFieldId, Function.identity()));
        List<MetadataEntityInfoItemPO> sourceMetadataEntityInfoItems = MetadataManager.getEntityInfoItemsByEntityId(sourceEntityId, dataResourceCategory, STANDARD_PLAT_CODE, tokenId);
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : sourceMetadataEntityInfoItems) {
            // Source rows carry the source info item id, which importFields later uses to fetch
            // the source field data.
            ImportFieldVO importFieldVO = assembleImportFieldVO(metadataEntityInfoItemPO, DCConst.FALSE);
            importFieldList.add(importFieldVO);
        }

        // 目标字段多的时候，指的是待更新数据原始表结构多出的字段，表示该字段在原始实体被删了
        // 以业务Id为字段对比，其他属性不对比，因为不会展示给用户了，只是为了看哪些字段有删除的，要不要导入。 注意字段名不得重复。
        for (Map.Entry<Long, MetadataEntityInfoItemPO> entry : targetMetadataEntityInfoItemsMap.entrySet()) {
            Long key = entry.getKey();
            // A target item counts as deleted at the source when no source item's business id
            // equals its refBizFieldId. Only the ids are compared; names and other properties are
            // not.
            if (!sourceMetadataEntityInfoItems.stream().anyMatch(item -> item.getBusinessId().equals(key))) {
                ImportFieldVO importFieldVO = assembleImportFieldVO(targetMetadataEntityInfoItemsMap.get(key), DCConst.TRUE);
                importFieldList.add(importFieldVO);
            }
        }
        return importFieldList;
    }


    /**
     * Builds one row of the field list, always named after the given item. For a deleted field,
     * the id is overwritten with the referenced business field id instead of the target info item
     * id. importFields reads the ids of FALSE rows as source field ids, while handleDelFields
     * reads the ids of TRUE rows as business ids and matches them against
     * importedTargetFieldDataMap keys, so this split must be kept.
     */
    private ImportFieldVO assembleImportFieldVO(MetadataEntityInfoItemPO metadataEntityInfoItemPO, Integer isDelete) {
        ImportFieldVO importFieldVO = new ImportFieldVO();
        importFieldVO.setFieldId(metadataEntityInfoItemPO.getInfoItemId());
        importFieldVO.setFiledName(metadataEntityInfoItemPO.getInfoItemName());
        if (DCConst.TRUE.equals(isDelete)) {
            importFieldVO.setFieldId(metadataEntityInfoItemPO.getRefBizFieldId());
        }
        importFieldVO.setIsDelete(isDelete);
        return importFieldVO;
    }

    /**
     * Runs the import in a fixed order. It resolves the caller's user, checks each entity and
     * creates new ones, and registers every successful entity with the standard client. It then
     * fetches the data type table once and, for each successful entity, copies entity metadata
     * followed by field metadata. Failures from the check and from each field are gathered into
     * failReasons and logged as one line. isSuccess is set TRUE even when some or all entities
     * failed, so callers must read failCount and failReasons.
     */
    @Override
    public ResultEntity<ImportStandardEntitiesVO> importStandardEntities(List<ImportStandardEntityDTO> importStandardEntities, Integer dataResourceCategory, String platCode, String tokenId) {
        // Fetched first because new directories and entities are stamped with this user's id and
        // organization.
        UserInfoDTO userInfoDTO = iAuthorize.getUserInfoByTokenId(tokenId);
        ImportStandardEntitiesVO importStandardEntitiesVO = new ImportStandardEntitiesVO();
        List<String> failReasons = new LinkedList<>();

        // 判断实体是否可以导入，并添加实体
        List<ImportCheckStandardEntityDTO> importCheckStandardEntities = checkEntityIsImportAndAddEntity(importStandardEntities, dataResourceCategory, platCode, tokenId, userInfoDTO);
        // Entities that failed the check contribute only a reason. They get no registration, no
        // metadata copy and no field import.
        List<String> errorImportStandardReasons = importCheckStandardEntities.stream().filter(s -> DCConst.FALSE.equals(s.getIsImportSuccess())).map(ImportCheckStandardEntityDTO::getImportFailReason).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(errorImportStandardReasons)) {
            failReasons.addAll(errorImportStandardReasons);
        }

        List<ImportCheckStandardEntityDTO> successImportEntities = importCheckStandardEntities.stream().filter(s -> DCConst.TRUE.equals(s.getIsImportSuccess())).collect(Collectors.toList());

        // 给导入成功的实体生成元数据是否展示的配置
        if (!CollectionUtils.isEmpty(successImportEntities)) {
            // Runs before any metadata copy, once for the whole batch, and only when at least one
            // entity passed.
            generateElementIsShowConfig(platCode, tokenId, successImportEntities);
        }

        // 标准字段类型集合
        ResultEntity<List<MetadataTypeVO>> metadataTypeListResultEntity = dataStandardClient.getMetadataTypeList("Collection", "0");
        // Maps data type name to type description, used to pick a physical column type when a
        // field is altered. On duplicate names the later entry wins through the merge function.
        Map<String, MetadataTypeVO> dataTypeMap = metadataTypeListResultEntity.getObj()
                .stream().collect(Collectors.toMap(MetadataTypeVO::getDataTypeName, Function.identity(), (k1, k2) -> k2));
        for (ImportCheckStandardEntityDTO importCheckStandardEntityDTO : successImportEntities) {
            // 复制实体元数据
            importStandardEntity(importCheckStandardEntityDTO, dataResourceCategory, platCode, tokenId);
            // Field import needs the target entity found or created in the check step, and reuses
            // the provider and column list cached there. It must therefore run after
            // checkEntityIsImportAndAddEntity and after the entity copy.
            List<String> completeReasons = importFields(importCheckStandardEntityDTO.getTargetResAndDataEntity(), dataResourceCategory, importCheckStandardEntityDTO.getFields(), importCheckStandardEntityDTO.getIsSynchronized(), STANDARD_PLAT_CODE, platCode, tokenId, importCheckStandardEntityDTO.getDataStructProvider(), importCheckStandardEntityDTO.getColumnList(), dataTypeMap);
            failReasons.addAll(completeReasons);
        }
        importStandardEntitiesVO.setFailReasons(failReasons);
        // Counts reasons, not entities, since one entity can contribute several field failures.
        importStandardEntitiesVO.setFailCount(failReasons.size());

        if (!CollectionUtils.isEmpty(failReasons)) {
            // Every bracket is stripped from the list's text, including any inside messages; for
            // example, "[a, b]" is logged as "a, b".
            CommonLogHelper.systemInfo(failReasons.toString().replaceAll("\\[|\\]", ""), platCode, tokenId);
        } else {
            // Reached only when nothing failed. It logs the names of all imported source entities.
            List<ResAndDataEntityDTO> successSourceResAndDataEntities = successImportEntities.stream().map(ImportCheckStandardEntityDTO::getSourceResAndDataEntity).collect(Collectors.toList());
            CommonLogHelper.systemInfo(String.format("导入实体【%s】成功", successSourceResAndDataEntities.stream().map(ResAndDataEntityDTO::getEntityName).collect(Collectors.toList()).toString().replaceAll("\\[|\\]", "")), platCode, tokenId);

        }
        importStandardEntitiesVO.setIsSuccess(DCConst.TRUE);
        return ResultEntity.successMessage(importStandardEntitiesVO);
    }

    /**
     * Sends one request listing, for each successful entity, the source entity and directory, the
     * target entity and directory, and the standard entity the target referred to before this
     * import (its refEntityId). The target ids come from the check step, so this must run after
     * checkEntityIsImportAndAddEntity.
     */
    private void generateElementIsShowConfig(String platCode, String tokenId, List<ImportCheckStandardEntityDTO> successImportEntities) {
        List<ImportMedataEntityDTO> importMedataEntities = new ArrayList<>();
        for (ImportCheckStandardEntityDTO importCheckStandardEntityDTO : successImportEntities) {
            ImportMedataEntityDTO importMedataEntityDTO = new ImportMedataEntityDTO();
            importMedataEntityDTO.setStandardEntityId(importCheckStandardEntityDTO.getSourceResAndDataEntity().getEntityId());
            importMedataEntityDTO.setTargetPlatCodeEntityId(importCheckStandardEntityDTO.getTargetResAndDataEntity().getEntityId());
            importMedataEntityDTO.setOldStandardEntityId(importCheckStandardEntityDTO.getTargetResAndDataEntity().getRefEntityId());
            importMedataEntityDTO.setTargetPlatCodeDirectoryId(importCheckStandardEntityDTO.getTargetResAndDataEntity().getDirectoryId());
            importMedataEntityDTO.setStandardPlatDirectoryId(importCheckStandardEntityDTO.getSourceResAndDataEntity().getDirectoryId());
            importMedataEntities.add(importMedataEntityDTO);
        }
        dataStandardClient.importStandardDataEntitiesWithLimitedMetadataProcessing(importMedataEntities, platCode, tokenId);
    }

    /**
     * Copies entity-level metadata from the source entity to the target entity. Only elements
     * whose names exist among the target's entity metadata items are copied, each built from the
     * target item's definition with the source value. Target elements missing at the source are
     * not sent. addDefaultEntityValue then replaces the system linkage elements before a single
     * save.
     */
    private void importStandardEntity(ImportCheckStandardEntityDTO importCheckStandardEntityDTO, Integer dataResourceCategory, String platCode, String tokenId) {

        // Entity-level item definitions of the target, read on the caller's platform; they decide
        // which source elements are carried over.
        List<MetadataItemVO> targetMetadataItems = dataStandardClient.getAllMetadataItems(importCheckStandardEntityDTO.getTargetResAndDataEntity().getEntityId(), importCheckStandardEntityDTO.getTargetResAndDataEntity().getDirectoryId(), dataResourceCategory, DCConst.DataResourceUseType.ENTITY, platCode, tokenId).getObj();
        ResultEntity<MetadataEntityWithElementVO> sourceEntityDateResultEntity = dataStandardClient.getEntityWithElementByEntityId(importCheckStandardEntityDTO.getSourceResAndDataEntity().getEntityId(), dataResourceCategory, STANDARD_PLAT_CODE, tokenId);
        MetadataEntityWithElementVO sourceEntityDate = sourceEntityDateResultEntity.getObj();
        ResAndDataEntityDTO sourceResAndDataEntity = importCheckStandardEntityDTO.getSourceResAndDataEntity();
        SaveMetadataValueEntityDTO saveMetadataValueEntityDTO = new SaveMetadataValueEntityDTO();
        saveMetadataValueEntityDTO.setDataCategory(dataResourceCategory);
        List<SaveMetadataItemElementDTO> saveItems = new ArrayList<>();
        saveMetadataValueEntityDTO.setItems(saveItems);
        EntityDefaultPropertyDTO entity = new EntityDefaultPropertyDTO();
        // The entity id and directory id tell saveEntity which target entity these items belong
        // to.
        entity.setId(importCheckStandardEntityDTO.getTargetResAndDataEntity().getEntityId());
        entity.setDirectoryId(importCheckStandardEntityDTO.getTargetResAndDataEntity().getDirectoryId());
        saveMetadataValueEntityDTO.setEntity(entity);
        for (MetadataItemVO sourceMetadataItem : sourceEntityDate.getMetadata()) {
            // 目标平台实体，存在该字段的话，就复制源字段的值
            MetadataItemVO metadataItemVO = targetMetadataItems.stream().filter(s -> s.getElementName().equals(sourceMetadataItem.getElementName())).findFirst().orElse(null);
            // Matched by element name; the first target item with that name is used.
            if (metadataItemVO != null) {
                SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
                // The target definition is copied first and the value overwritten afterwards, so
                // the save carries target metadata with the source's content.
                BeanUtils.copyProperties(metadataItemVO, saveMetadataItemElementDTO);
                saveMetadataItemElementDTO.setElementValue(sourceMetadataItem.getElementValue());
                saveItems.add(saveMetadataItemElementDTO);
            }
        }

        // The source version is read from the first entry returned for the source entity id; an
        // empty list makes get(0) throw.
        String sourceVersion = ((List<VersionContentVO>) dataStandardClient.getVersionContentByDataItemIds(STANDARD_PLAT_CODE, tokenId, Collections.singletonList(sourceResAndDataEntity.getEntityId())).getObj()).get(0).getVersion();
        addDefaultEntityValue(targetMetadataItems, saveItems, importCheckStandardEntityDTO.getIsSynchronized(), sourceResAndDataEntity, sourceVersion);
        // The result object of saveEntity is read and discarded.
        dataStandardClient.saveEntity(saveMetadataValueEntityDTO, platCode, tokenId).getObj();
    }

    /**
     * Removes system elements that must keep their target values and writes the reference elements
     * for this import. Identity, delete flag and reference elements copied from the source are
     * dropped. The target's lzdc_sys_ref_entity_id, lzdc_sys_ref_biz_entity_id and
     * lzdc_sys_ref_entity_version are then added back with the source entity id, the source
     * business id and the source version, each only when the target defines that element. Each
     * target MetadataItemVO is given its value before being copied, so the caller's list is
     * changed too.
     */
    private void addDefaultEntityValue(List<MetadataItemVO> targetMetadataItems, List<SaveMetadataItemElementDTO> saveItems, Integer isSynchronized, ResAndDataEntityDTO sourceResAndDataEntity, String sourceVersion) {
        // 移除一些不需要保存的默认属性

        List<String> removeFieldNames = new ArrayList<>();

        removeFieldNames.add("lzdc_sys_id");
        removeFieldNames.add("lzdc_sys_is_delete");
        removeFieldNames.add("lzdc_sys_ref_entity_id");
        removeFieldNames.add("lzdc_sys_ref_biz_entity_id");
        removeFieldNames.add("lzdc_sys_ref_entity_version");


        // 如果是已经同步的实体 就不给修改 否则来源数据库可以修改
        if (DCConst.TRUE.equals(isSynchronized)) {
            // Leaving these two out of the items means saveEntity receives no value for them from
            // this import.
            removeFieldNames.add("lzdc_sys_database");
            removeFieldNames.add("lzdc_sys_physical_table_name");
        }
        // Running removal first leaves exactly one element per reference name: the copied source
        // value is dropped, and the target-side value is appended below.
        removeSaveMetadataItemElementByFieldNames(removeFieldNames, saveItems);
        MetadataItemVO metadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_entity_id", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            // 引用源实体ID
            metadataItemVO.setElementValue(sourceResAndDataEntity.getEntityId().toString());
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, saveItems);
        }
        metadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_biz_entity_id", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            metadataItemVO.setElementValue(sourceResAndDataEntity.getBusinessId().toString());
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, saveItems);
        }

        metadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_entity_version", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            metadataItemVO.setElementValue(sourceVersion);
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, saveItems);
        }
    }


    /**
     * Decides, for each requested entity, whether it may be imported, and prepares the target. An
     * entity already imported into the target (the target knows its business id) reuses that
     * entity. If its physical table exists, the import is an overwrite that always passes here;
     * otherwise it must pass the name and code check for its own directory. A never-imported
     * entity must pass the check with no directory id; on success, a new directory and entity are
     * created under the requested directory.
     */
    private List<ImportCheckStandardEntityDTO> checkEntityIsImportAndAddEntity(List<ImportStandardEntityDTO> importStandardEntities, Integer dataResourceCategory, String platCode, String tokenId, UserInfoDTO userInfoDTO) {
        List<ImportCheckStandardEntityDTO> importCheckStandardEntities = new LinkedList<>();
        for (ImportStandardEntityDTO importStandardEntityDTO : importStandardEntities) {
            // 缓存下，避免重复操作 DataStructProvider查询元数据表结构
            DataStructProvider dataStructProvider = null;
            // 缓存下，避免重复操作 DataStructProvider查询物理表元数据结构
            List<DBColumnDTO> columnList = null;
            ResAndDataEntityDTO targetResAndDataEntity = null;
            // 判断是否同步到物理表
            Boolean isExistsTable = false;
            ImportCheckStandardEntityDTO importCheckStandardEntityDTO = new ImportCheckStandardEntityDTO();
            // Starts as failed; only the branches below that pass a check set it TRUE.
            importCheckStandardEntityDTO.setIsImportSuccess(DCConst.FALSE);
            // The source entity must exist on the standard platform, because its business id
            // drives the lookup below.
            ResAndDataEntityDTO sourceResAndDataEntity = MetadataManager.selectEntityByEntityId(importStandardEntityDTO.getSourceEntityId(), dataResourceCategory, STANDARD_PLAT_CODE, tokenId);
            // 如果公共库和标准体系中有映射关系 就是已经导入过 已经导入过就去看表结构是不是不存在导入已经覆盖，如果不存在的话继续 覆盖，存在就根据数据实体名或者英文编码进行判断
            // 获取导入的数据实体id
            ResultEntity<Map<Long, FieldDefaultPropertyDTO>> businessIdAndFieldDefaultPropertyResultEntity = dataStandardClient.getFieldDefaultPropertyByBusinessIds(Collections.singletonList(sourceResAndDataEntity.getBusinessId()), dataResourceCategory, platCode, tokenId);
            Map<Long, FieldDefaultPropertyDTO> businessIdAndFieldDefaultPropertyMap = businessIdAndFieldDefaultPropertyResultEntity.getObj();

            // Counts as already imported only when the target returned a non-null default property
            // for the source's business id.
            if (businessIdAndFieldDefaultPropertyMap != null && businessIdAndFieldDefaultPropertyMap.containsKey(sourceResAndDataEntity.getBusinessId()) && businessIdAndFieldDefaultPropertyMap.get(sourceResAndDataEntity.getBusinessId()) != null) {
                FieldDefaultPropertyDTO fieldDefaultProperty = businessIdAndFieldDefaultPropertyMap.get(sourceResAndDataEntity.getBusinessId());

                // The previously imported target entity, read on the caller's platform.
                targetResAndDataEntity = MetadataManager.selectEntityByEntityId(fieldDefaultProperty.getEntityId(), dataResourceCategory, platCode, tokenId);
                ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(fieldDefaultProperty.getDirectoryId(), platCode, dataResourceCategory);

                // The data source comes from the directory stored in the default property. A
                // directory without a data source id yields no provider.
                dataStructProvider = getDataStructProvider(tokenId, resAndDataDirectoryDTO.getDataSourceId(), platCode);

                if (dataStructProvider != null) {
                    isExistsTable = dataStructProvider.isExistsTable(targetResAndDataEntity.getEntityTableName());
                    if (isExistsTable) {
                        // Columns are read only when the table exists, so columnList stays null
                        // for entities without a table.
                        columnList = dataStructProvider.getEntityDbTableStruct(targetResAndDataEntity.getEntityTableName(), dataStructProvider.currentDataSource.getDbName(), null);
                    }
                }

                // Without a table, the overwrite is checked for duplicate names and codes, passing
                // the existing directory id so the check applies to this directory.
                if (!isExistsTable) {
                    Boolean pass = checkDirectoryAndEntity(dataResourceCategory, sourceResAndDataEntity.getEntityCode(), sourceResAndDataEntity.getEntityName(), platCode, targetResAndDataEntity.getDirectoryId(), importCheckStandardEntityDTO);
                    if (pass) {
                        importCheckStandardEntityDTO.setIsImportSuccess(DCConst.TRUE);
                    }
                } else {
                    // With a table, the overwrite goes ahead without the name check; the
                    // field-level checks in checkAndSynchronousToDB decide each column change.
                    importCheckStandardEntityDTO.setIsImportSuccess(DCConst.TRUE);
                }
            } else {
                // First import: checked with a null directory id, which also selects the import
                // wording of the failure message.
                Boolean pass = checkDirectoryAndEntity(dataResourceCategory, sourceResAndDataEntity.getEntityCode(), sourceResAndDataEntity.getEntityName(), platCode, null, importCheckStandardEntityDTO);
                if (pass) {
                    importCheckStandardEntityDTO.setIsImportSuccess(DCConst.TRUE);

                    // The new directory goes under the target directory the user chose. The entity
                    // is then read back as that directory's master entity, because
                    // addDirectoryAndEntity returns only the directory.
                    ResAndDataDirectoryDTO resAndDataDirectoryDTO = addDirectoryAndEntity(sourceResAndDataEntity, importStandardEntityDTO.getTargetDirectoryId(), platCode, dataResourceCategory, userInfoDTO, tokenId);
                    targetResAndDataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), dataResourceCategory, platCode, tokenId);
                }
            }
            importCheckStandardEntityDTO.setTargetResAndDataEntity(targetResAndDataEntity);
            // The provider and column list are looked up once per entity and carried on the DTO,
            // so importFields and handleDelFields reuse them for every field instead of querying
            // the table again.
            importCheckStandardEntityDTO.setColumnList(columnList);
            importCheckStandardEntityDTO.setDataStructProvider(dataStructProvider);
            // TRUE only when the table existed at check time. This flag decides whether field
            // overwrites alter columns and which entity system elements are kept.
            importCheckStandardEntityDTO.setIsSynchronized(isExistsTable ? DCConst.TRUE : DCConst.FALSE);

            // The DTO is added before the last two setters; that is harmless, since the list holds
            // the same object.
            importCheckStandardEntities.add(importCheckStandardEntityDTO);
            importCheckStandardEntityDTO.setFields(importStandardEntityDTO.getFields());
            importCheckStandardEntityDTO.setSourceResAndDataEntity(sourceResAndDataEntity);
        }
        return importCheckStandardEntities;
    }


    /**
     * Checks a proposed entity directory for clashes on the target platform. The DTO carries type
     * ITEM_INFO, the entity name as directory name, the entity code as directory code, and
     * directoryId: null for a new entity, the existing directory for an overwrite. A false object
     * from checkExistsDirectory records a duplicate-name reason, and a true
     * checkExistsDirectoryCode records a duplicate-code reason. When both fire, the code reason
     * overwrites the name reason; the result is false if either fired. The message wording depends
     * on whether directoryId is null.
     */
    private Boolean checkDirectoryAndEntity(Integer dataResourceCategory, String directoryCode, String entityName, String platCode, Long directoryId, ImportCheckStandardEntityDTO importCheckStandardEntityDTO) {
        Boolean result = true;
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        metadataDirectoryDTO.setDirectoryType(DCConst.MetadataDirectoryType.ITEM_INFO);
        metadataDirectoryDTO.setDataResourceCategory(dataResourceCategory);
        metadataDirectoryDTO.setDirectoryName(entityName);
        metadataDirectoryDTO.setPlatCode(platCode);
        metadataDirectoryDTO.setDirectoryId(directoryId);
        metadataDirectoryDTO.setDirectoryCode(directoryCode);
        Boolean isExist = (Boolean) ((IDataResource) ServiceUtil.getDataResourceManager(platCode, IDataResource.class)).checkExistsDirectory(metadataDirectoryDTO).getObj();
        if (!isExist) {

            if (directoryId == null) {
                importCheckStandardEntityDTO.setImportFailReason(String.format("数据实体【%s】导入失败，原因：已存在同名数据实体", entityName));
            } else {
                importCheckStandardEntityDTO.setImportFailReason(String.format("数据实体【%s】覆盖失败，原因：已存在同名数据实体", entityName));
            }
            result = false;
        }

        // Runs even after the name check failed, so the code reason can replace the name reason on
        // the DTO.
        Boolean codeIsExist = ((IDataResource) ServiceUtil.getDataResourceManager(platCode, IDataResource.class)).checkExistsDirectoryCode(metadataDirectoryDTO);
        if (codeIsExist) {

            if (directoryId == null) {
                importCheckStandardEntityDTO.setImportFailReason(String.format("数据实体【%s】导入失败，原因：数据实体编码已存在", entityName));
            } else {
                importCheckStandardEntityDTO.setImportFailReason(String.format("数据实体【%s】覆盖失败，原因：数据实体编码已存在", entityName));
            }
            result = false;
        }
        return result;
    }


    /**
     * @param targetResAndDataEntity:
	 * @param dataResourceCategory:
	 * @param sourceFields:
	 * @param isSynchronized:  原数据库是否同步到物理表判断
     * @param standardPlatCode:
     * @param platCode:
     * @param tokenId:
	 * @return: java.util.List<java.lang.String> 失败原因
     * @description: 导入字段元数据
     */
    private List<String> importFields(ResAndDataEntityDTO targetResAndDataEntity, Integer dataResourceCategory,
                                      List<ImportFieldVO> sourceFields, Integer isSynchronized, String standardPlatCode,
                                      String platCode, String tokenId, DataStructProvider dataStructProvider, List<DBColumnDTO> columnList,
                                      Map<String, MetadataTypeVO> dataTypeMap) {
        // Only rows not flagged as deleted are fetched as source fields; their ids are the source
        // info item ids set by assembleImportFieldVO.
        List<String> failReasons = new LinkedList<>();
        List<Long> sourceFieldIds = sourceFields.stream().filter(s -> DCConst.FALSE.equals(s.getIsDelete())).map(ImportFieldVO::getFieldId).collect(Collectors.toList());
        List<MetadataFieldWithElementVO> sourceFieldData = new ArrayList<>();
        // With no kept fields, the loop below does nothing, but saveFields, deletions and the data
        // range sync still run.
        if (!CollectionUtils.isEmpty(sourceFieldIds)) {
            sourceFieldData = ((ResultEntity<List<MetadataFieldWithElementVO>>) dataStandardClient.getFieldWithElementByIds(sourceFieldIds, dataResourceCategory, standardPlatCode, tokenId)).getObj();

        }

        // Field-level item definitions of the target; a copied element is kept only if it matches
        // one of these by name.
        List<MetadataItemVO> targetMetadataItems = dataStandardClient.getAllMetadataItems(targetResAndDataEntity.getEntityId(), targetResAndDataEntity.getDirectoryId(), dataResourceCategory, DCConst.DataResourceUseType.FIELD, platCode, tokenId).getObj();

        // 获取目标实体中的所有字段
        List<MetadataEntityInfoItemPO> targetMetadataEntityInfoItems = MetadataManager.getEntityInfoItemsByEntityId(targetResAndDataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);

        // 首选查询目标平台已经引入的目标字段数据
        Map<Long, MetadataFieldWithElementVO> importedTargetFieldDataMap = getImportedTargetFieldDataMap(targetMetadataEntityInfoItems, targetResAndDataEntity, dataResourceCategory, platCode, tokenId);
        // One batch covers the whole entity. Each field is added to it, failed overwrites are
        // removed again, and whatever is left is saved in one call after the loop.
        BatchSaveMetadataValueFieldDTO param = new BatchSaveMetadataValueFieldDTO();

        List<SaveMetadataValueFieldDTO> fields = new ArrayList<>();
        param.setEntityId(targetResAndDataEntity.getEntityId());
        param.setDirectoryId(targetResAndDataEntity.getDirectoryId());
        param.setDataCategory(dataResourceCategory);
        param.setFields(fields);


        // For each source field, the loop builds its save DTO, copies element values and applies
        // system defaults. It then either checks and alters the column (for an overwrite on a
        // synchronized entity) or goes straight to data item handling. A field whose column change
        // fails is dropped from the batch and keeps its old metadata.
        for (MetadataFieldWithElementVO sourceMetadataFieldWithElementVO : sourceFieldData) {
            SaveMetadataValueFieldDTO saveMetadataValueFieldDTO = new SaveMetadataValueFieldDTO();
            // Added before the checks, so the failure handling below can remove it again.
            fields.add(saveMetadataValueFieldDTO);
            List<MetadataItemVO> sourceMetadata = sourceMetadataFieldWithElementVO.getMetadata();

            // 目标平台已经有该字段信息
            if (importedTargetFieldDataMap.containsKey(sourceMetadataFieldWithElementVO.getBusinessId())) {
                // An already imported field is found by the source field's business id. Setting
                // the existing id makes the save update that field instead of adding a second one.
                saveMetadataValueFieldDTO.setId(importedTargetFieldDataMap.get(sourceMetadataFieldWithElementVO.getBusinessId()).getId());
            }
            List<SaveMetadataItemElementDTO> items = new ArrayList<>();
            for (MetadataItemVO sourceMetadataItem : sourceMetadata) {
                // The same items list is set on every pass, so the DTO holds it whenever the
                // source field has at least one element.
                saveMetadataValueFieldDTO.setItems(items);
                // 目标字段，存在该字段的话，就复制源字段的值
                MetadataItemVO metadataItemVO = targetMetadataItems.stream().filter(s -> s.getElementName().equals(sourceMetadataItem.getElementName())).findFirst().orElse(null);
                if (metadataItemVO != null) {
                    SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
                    BeanUtils.copyProperties(metadataItemVO, saveMetadataItemElementDTO);
                    // The value comes from the source while every other property comes from the
                    // target definition copied just above.
                    saveMetadataItemElementDTO.setElementValue(sourceMetadataItem.getElementValue());
                    items.add(saveMetadataItemElementDTO);
                }
            }

            // Runs after the copy so that system elements taken from the source are replaced with
            // the target-side linkage values.
            addDefaultFieldValue(targetMetadataItems, sourceMetadataFieldWithElementVO, items, targetResAndDataEntity);
            // Stays null for new fields and for imported fields of an entity without a table;
            // handleDataItemAndReturnDataItemId then treats the field as newly added.
            MetadataEntityInfoItemPO resourceMetadataEntityInfoItemPO = null;
            // 基于目标实体的字段元数据覆盖新的字段元数据
            MetadataEntityInfoItemPO targetMetadataEntityInfoItemPO = assembleMetadataEntityInfoItem(saveMetadataValueFieldDTO);

            // Cleared only when a column check or alter fails.
            Boolean checkAndSynchronousToDB = true;
            // 如果已经引入，则是覆盖操作，需要检查字段覆盖是否合法并同步表；数据实体若没有同步到表中，则不校验
            if (importedTargetFieldDataMap.containsKey(sourceMetadataFieldWithElementVO.getBusinessId()) && (DCConst.TRUE.equals(isSynchronized))) {
                // 基于已经导入的字段元数据覆盖新的字段元数据
                resourceMetadataEntityInfoItemPO = assembleMetadataEntityInfoItem(importedTargetFieldDataMap.get(sourceMetadataFieldWithElementVO.getBusinessId()));
                // The new state is built from the outgoing items and the old state from the
                // target's current field; the difference between them drives the column alter.
                String checkResult = checkAndSynchronousToDB(targetMetadataEntityInfoItemPO, resourceMetadataEntityInfoItemPO, targetResAndDataEntity, dataStructProvider, columnList, platCode, dataTypeMap);
                if (!StringUtil.isBlank(checkResult)) {
                    failReasons.add(checkResult);
                    // Removing the DTO keeps the batch from saving metadata for a field whose
                    // column change was refused.
                    fields.remove(saveMetadataValueFieldDTO);
                    checkAndSynchronousToDB = false;
                }
            }
            // Data item handling runs for every field not dropped above, and the
            // lzdc_sys_data_item_id element is rewritten with the id it returns.
            if (checkAndSynchronousToDB) {
                // 更新dataItem 更新实例个数
                Long dataItemId = handleDataItemAndReturnDataItemId(platCode, targetMetadataEntityInfoItemPO.getDataItemId(), resourceMetadataEntityInfoItemPO != null ? resourceMetadataEntityInfoItemPO.getDataItemId() : null, tokenId, DCConst.TRUE.equals(targetMetadataEntityInfoItemPO.getInfoItemStatus()));
                //给dataItemId字段重新赋值
                setDataItemId(dataItemId, items);
            }
        }
        // Saves all remaining fields in one call. This must run before the data range sync, which
        // reloads the target's info items to see the saved fields.
        dataStandardClient.saveFields(param, platCode, tokenId);
        // Deleted fields are processed with the imported-field map and the target item list taken
        // before this save.
        handleDelFields(sourceFields, importedTargetFieldDataMap, dataResourceCategory, platCode, tokenId, dataStructProvider, columnList, targetResAndDataEntity, targetMetadataEntityInfoItems);
        // 同步数据范围配置中关联字段的ID
        syncDataRangeConfigFieldId(MetadataManager.getEntityInfoItemsByEntityId(targetResAndDataEntity.getEntityId(), dataResourceCategory, platCode, tokenId), targetResAndDataEntity.getDirectoryId(), targetResAndDataEntity.getEntityId(), platCode, dataResourceCategory, tokenId, null);

        return failReasons;
    }

    /**
    * @description: 将数据范围配置中的关联业务字段ID替换为目标实体的字段ID并保存
    * @return: void
    */
    private void syncDataRangeConfigFieldId(List<MetadataEntityInfoItemPO> metadataEntityInfoItems, Long directoryId, Long entityId, String platCode, Integer dataCategory, String tokenId, Long businessId) {
        // Rewrites data range settings so that links naming a business field point at the target
        // field that imports it. Each item holding a data_range_config JSON array is parsed, and
        // every entry with linkBusinessFieldId gets linkFieldId set to the infoItemId of the item
        // whose refBizFieldId matches. Example: link "500" and a target item with refBizFieldId
        // 500 and infoItemId 9001 give linkFieldId "9001". Unmatched entries keep their old link.
        // Each non-empty list is serialized and saved, whether or not anything changed.
        List<MetadataEntityInfoItemPO> dataRangeConfigInfoItems = metadataEntityInfoItems.stream().filter(s -> s.getData_range_config() != null).collect(Collectors.toList());
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : dataRangeConfigInfoItems) {
            List<DataRangeConfigEntityVO> dataRangeConfigEntityList = JSONArray.parseArray(metadataEntityInfoItem.getData_range_config(), DataRangeConfigEntityVO.class);
            if (!CollectionUtils.isEmpty(dataRangeConfigEntityList)) {
                for (DataRangeConfigEntityVO dataRangeConfigEntity : dataRangeConfigEntityList) {
                    if (dataRangeConfigEntity.getLinkBusinessFieldId() != null) {
                        // The item's refBizFieldId is compared in its toString form, so the stored
                        // link must be the plain decimal text of the id.
                        MetadataEntityInfoItemPO targetMetadataEntityInfoItem = metadataEntityInfoItems.stream().filter(f -> f.getRefBizFieldId() != null && f.getRefBizFieldId().toString().equals(dataRangeConfigEntity.getLinkBusinessFieldId())).findFirst().orElse(null);
                        if (targetMetadataEntityInfoItem != null) {
                            dataRangeConfigEntity.setLinkFieldId(targetMetadataEntityInfoItem.getInfoItemId().toString());
                        }
                    }
                }
                metadataEntityInfoItem.setData_range_config(JSON.toJSONString(dataRangeConfigEntityList));
                // The whole item is saved back through MetadataManager with the given directory
                // and entity; businessId is passed as given.
                MetadataManager.saveCommonField(metadataEntityInfoItem, directoryId, entityId, platCode, dataCategory, tokenId, businessId);
            }
        }
    }

    /**
     * @param dataItemId:
     * @param items:
     * @return: void
     * @description: 给dataItemId字段重新赋值
     */
    private void setDataItemId(Long dataItemId, List<SaveMetadataItemElementDTO> items) {
        // Sets the data item id element of a field's items. The items must contain an
        // lzdc_sys_data_item_id element, otherwise the lookup yields null and the next line throws
        // NullPointerException; dataItemId must also be non-null.
        SaveMetadataItemElementDTO dataItemIdMetadataItemElement = items.stream().filter(s -> "lzdc_sys_data_item_id".equals(s.getElementName())).findFirst().orElse(null);
        dataItemIdMetadataItemElement.setElementValue(dataItemId.toString());
    }

    /**
     * @param fieldName:
     * @param compareInfoItems:
     * @return: java.lang.Boolean
     * @description: 判断字段名是否重复
     */
    private Boolean checkFieldNameIsSame(String fieldName, List<MetadataEntityInfoItemPO> compareInfoItems) {
        // True when any item's name equals fieldName ignoring case; items with a null name are
        // skipped. For example, "Age" matches "AGE".
        return compareInfoItems.stream().filter(s -> s.getInfoItemName() != null && s.getInfoItemName().equalsIgnoreCase(fieldName)).count() > 0;
    }

    /**
     * @param fieldCode:
     * @param compareInfoItems:
     * @return: java.lang.Boolean
     * @description: 判断英文编码是否重复
     */
    private Boolean checkFieldCodeIsSame(String fieldCode, List<MetadataEntityInfoItemPO> compareInfoItems) {
        // Same test on the code: "user_id" matches "USER_ID", and null codes never match.
        return compareInfoItems.stream().filter(s -> s.getInfoItemCode() != null && s.getInfoItemCode().equalsIgnoreCase(fieldCode)).count() > 0;
    }

    /**
     * @param targetMetadataEntityInfoItems:
     * @param sourceMetadataEntityInfoItems:
     * @param delInfoItemIds:
     * @return: java.util.List<com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO>
     * @description: 获取需要比较 是否重名或者同名的字段集合
     */
    private List<MetadataEntityInfoItemPO> getCompareInfoItems(List<MetadataEntityInfoItemPO> targetMetadataEntityInfoItems, List<MetadataEntityInfoItemPO> sourceMetadataEntityInfoItems, List<Long> delInfoItemIds) {
        // Builds the comparison set by removing, from the given list, the imported items
        // (refFieldId set) whose refFieldId is not in delInfoItemIds. Example: items a (no ref), b
        // (ref 7) and c (ref 8) with delInfoItemIds [8] leave a and c. The argument list itself is
        // modified and returned, so a caller that needs the full list afterwards must pass a copy.
        List<MetadataEntityInfoItemPO> importedInfoItems = targetMetadataEntityInfoItems.stream().filter(s -> s.getRefFieldId() != null).collect(Collectors.toList());
        importedInfoItems = importedInfoItems.stream().filter(s -> !delInfoItemIds.contains(s.getRefFieldId())).collect(Collectors.toList());

        //在全量的对象集合中 去除需要比较的集合 则是用来比较的集合
        targetMetadataEntityInfoItems.removeAll(importedInfoItems);

        return targetMetadataEntityInfoItems;
    }

    /**
    * @description: dataItem变更时，原dataItem实例个数-1，新dataItem实例个数+1
    * @Param: [newDataItemId, oldDataItemId, tokenId, platCode, isSynchronized]
    * @return: void
    */
    private void handleUpdateInstanceCount(Long newDataItemId, Long oldDataItemId, String tokenId, String platCode, Boolean isSynchronized) {
        // Moves one instance from the old data item to the new one when they differ. The old item
        // is decremented if present, the new one incremented, and when synchronized the sync
        // counts move the same way. Example: old 5 and new 8 give 5 −1 and 8 +1, while old 5 and
        // new 5 make no calls. newDataItemId must be non-null.
        if (!newDataItemId.equals(oldDataItemId)) {
            if (oldDataItemId != null) {
                dataStandardClient.updateInstanceCount(oldDataItemId, false, platCode, tokenId);
            }
            dataStandardClient.updateInstanceCount(newDataItemId, true, platCode, tokenId);

            if (isSynchronized) {
                if (oldDataItemId != null) {
                    dataStandardClient.updateSyncInstanceCount(oldDataItemId, false, platCode, tokenId);
                }
                dataStandardClient.updateSyncInstanceCount(newDataItemId, true, platCode, tokenId);
            }
        }
    }


    /**
     * @param targetDataItemId:
     * @param sourceDataItemId:
     * @param tokenId:
     * @param platCode：
     * @param isSynchronized:
     * @return: java.lang.Long
     * @description: 处理字段的dataItem并返回字段应使用的dataItemId
     */
    private Long handleDataItemAndReturnDataItemId(String platCode, Long targetDataItemId, Long sourceDataItemId, String tokenId, Boolean isSynchronized) {
        // Chooses the data item a field should use and keeps instance counts in step.
        // targetDataItemId is the data item in the incoming metadata; sourceDataItemId is the one
        // on the field already in the target, or null, which marks the field as new. A data item
        // of type "0" is cloned into a new record for this field, and its id is returned without
        // any count change here. Any other type is shared: a new field adds one instance to it,
        // and an update that changes ids adds one to the new item and removes one from the old
        // item unless the old one is of type "0". Sync counts follow when isSynchronized is true.
        Long dataItemId = null;
        // 是新加字段 还是修改的字段
        Boolean isAdd = sourceDataItemId == null;
        // 目标dataItem信息
        MetadataEntityDataItemVO targetMetadataEntityDataItem = dataStandardClient.getMetadataEntityDataItemById(targetDataItemId, platCode, tokenId).getObj();
        // 原始dataItem信息
        MetadataEntityDataItemVO sourceMetadataEntityDataItem = null;
        // 如果不是新加字段
        if (!isAdd) {
            // The existing data item is read only for updates; it tells whether the old item is of
            // type "0" and so must not be decremented.
            sourceMetadataEntityDataItem = dataStandardClient.getMetadataEntityDataItemById(sourceDataItemId, platCode, tokenId).getObj();
        }
        // 如果是新加字段：自定义类型则新建dataItem，否则目标dataItem实例+1
        if (isAdd) {
            // 如果是自定义数据类型
            if (targetMetadataEntityDataItem.getDataItemType().equals("0")) {
                // The clone copies every property of the incoming data item with the id cleared,
                // so the client stores a new record and returns its id.
                MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
                BeanUtils.copyProperties(targetMetadataEntityDataItem, metadataEntityDataItemDTO);
                metadataEntityDataItemDTO.setDataItemId(null);
                ResultEntity<MetadataEntityDataItemVO> metadataEntityDataItemVOResultEntity = dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId);
                MetadataEntityDataItemVO metadataEntityDataItemVO = metadataEntityDataItemVOResultEntity.getObj();
                dataItemId = metadataEntityDataItemVO.getDataItemId();
            } else {
                // Example: a new field using shared data item 8 raises the count of 8 by one and
                // returns 8.
                dataStandardClient.updateInstanceCount(targetDataItemId, true, platCode, tokenId);
                if (isSynchronized) {
                    dataStandardClient.updateSyncInstanceCount(targetDataItemId, true, platCode, tokenId);
                }
                dataItemId = targetDataItemId;
            }
            // 如果是更新字段 新数据类型是自定义类型，则新建自定义类型的dataItem，原来非自定义的老dataItem实例-1
            // 如果是更新字段 新数据类型不是自定义类型 且dataItem发生变化、原来的数据类型为非自定义，原来老dataItem的实例-1
        } else {
            // An update to a type "0" item always creates a fresh clone, even when the field
            // already used a clone.
            if (targetMetadataEntityDataItem.getDataItemType().equals("0")) {
                MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
                BeanUtils.copyProperties(targetMetadataEntityDataItem, metadataEntityDataItemDTO);
                metadataEntityDataItemDTO.setDataItemId(null);
                ResultEntity<MetadataEntityDataItemVO> metadataEntityDataItemVOResultEntity = dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId);
                MetadataEntityDataItemVO metadataEntityDataItemVO = metadataEntityDataItemVOResultEntity.getObj();
                dataItemId = metadataEntityDataItemVO.getDataItemId();
                // The old item loses an instance only if it was shared; an old "0"-type clone is
                // left untouched.
                if (!sourceMetadataEntityDataItem.getDataItemType().equals("0")) {
                    dataStandardClient.updateInstanceCount(sourceMetadataEntityDataItem.getDataItemId(), false, platCode, tokenId);
                    if (isSynchronized) {
                        dataStandardClient.updateSyncInstanceCount(sourceMetadataEntityDataItem.getDataItemId(), false, platCode, tokenId);
                    }
                }
            } else {
                // The target item gains one instance when the id changed.
                dataItemId = targetDataItemId;
                // Example: old 5 and new 8, both shared, make 8 gain one and 5 lose one, and
                // return 8. Old and new both 5 leave the counts alone.
                if (!targetDataItemId.equals(sourceDataItemId)) {
                    dataStandardClient.updateInstanceCount(targetDataItemId, true, platCode, tokenId);
                    if (isSynchronized) {
                        dataStandardClient.updateSyncInstanceCount(targetDataItemId, true, platCode, tokenId);
                    }
                }
                if (!targetDataItemId.equals(sourceDataItemId) && !sourceMetadataEntityDataItem.getDataItemType().equals("0")) {
                    dataStandardClient.updateInstanceCount(sourceMetadataEntityDataItem.getDataItemId(), false, platCode, tokenId);
                    if (isSynchronized) {
                        dataStandardClient.updateSyncInstanceCount(sourceMetadataEntityDataItem.getDataItemId(), false, platCode, tokenId);
                    }
                }
            }
        }
        return dataItemId;
    }

    /**
     * Removes one instance from a data item, plus one synchronized instance when the field was
     * synchronized; it does not look at the item's type.
     */
    private void handleDeleteFieldUpdateInstanceCount(Long dataItemId, Boolean isSynchronized, String platCode, String tokenId) {
        dataStandardClient.updateInstanceCount(dataItemId, false, platCode, tokenId);
        if (isSynchronized) {
            dataStandardClient.updateSyncInstanceCount(dataItemId, false, platCode, tokenId);
        }
    }

    /**
     * Maps each target field that came from an import to its full metadata, keyed by the business
     * field id stored in its lzdc_sys_ref_biz_field_id element. Fields without that element or
     * value are left out. A non-numeric value makes Long.valueOf throw, and two fields with the
     * same business id keep the later one. An empty item list returns an empty map without a
     * remote call.
     */
    private Map<Long, MetadataFieldWithElementVO> getImportedTargetFieldDataMap(List<MetadataEntityInfoItemPO> targetMetadataEntityInfoItems, ResAndDataEntityDTO targetResAndDataEntity, Integer dataResourceCategory, String platCode, String tokenId) {
        Map<Long, MetadataFieldWithElementVO> importedTargetFieldDataMap = new HashMap<>();

        if (!CollectionUtils.isEmpty(targetMetadataEntityInfoItems)) {

            List<Long> targetFieldIds = targetMetadataEntityInfoItems.stream().map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
            // Fetched on the caller's platform, since these are target fields.
            List<MetadataFieldWithElementVO> targetFieldData = ((ResultEntity<List<MetadataFieldWithElementVO>>) dataStandardClient.getFieldWithElementByIds(targetFieldIds, dataResourceCategory, platCode, tokenId)).getObj();
            for (MetadataFieldWithElementVO targetMetadataFieldWithElement : targetFieldData) {
                MetadataItemVO refBizFieldIdMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_biz_field_id", targetMetadataFieldWithElement.getMetadata());
                if (refBizFieldIdMetadataItemVO != null && refBizFieldIdMetadataItemVO.getElementValue() != null) {
                    importedTargetFieldDataMap.put(Long.valueOf(refBizFieldIdMetadataItemVO.getElementValue()), targetMetadataFieldWithElement);
                }
            }
        }
        return importedTargetFieldDataMap;
    }

    private void handleDelFields(List<ImportFieldVO> fields, Map<Long, MetadataFieldWithElementVO> importedTargetFieldDataMap, Integer dataResourceCategory, String platCode, String tokenId, DataStructProvider dataStructProvider, List<DBColumnDTO> columnList, ResAndDataEntityDTO targetResAndDataEntity, List<MetadataEntityInfoItemPO> targetMetadataEntityInfoItems) {
        // Rows flagged as deleted carry business field ids (see assembleImportFieldVO), which is
        // what the imported map is keyed by.
        List<Long> sourceDeleteRefBizIds = fields.stream().filter(s -> DCConst.TRUE.equals(s.getIsDelete())).map(ImportFieldVO::getFieldId).collect(Collectors.toList());
        // 目标平台删除字段id
        List<Long> delInfoItemIds = getDelInfoItemIds(importedTargetFieldDataMap, sourceDeleteRefBizIds);
        // 目标平台删除字段英文名
        List<String> fieldNames = getDelFieldNames(importedTargetFieldDataMap, sourceDeleteRefBizIds);

        // Resolved from the item list loaded before saveFields, so each item's data item id and
        // sync status are those it had before this import.
        List<MetadataEntityInfoItemPO> delMetadataEntityInfoItems = getMetadataEntityInfoItemByIds(targetMetadataEntityInfoItems, delInfoItemIds);
        // Nothing happens unless at least one flagged business id matches an imported target
        // field.
        if (!CollectionUtils.isEmpty(delInfoItemIds)) {
            // 需要先去更新dataItem实例个数， 因为实体可能没同步到物理表上
            handleDeleteFieldUpdateInstanceCount(delMetadataEntityInfoItems, platCode, tokenId);

            // Deletes the field metadata on the caller's platform; columns are handled separately
            // below.
            dataStandardClient.deleteFieldByIds(delInfoItemIds, dataResourceCategory, platCode, tokenId);
            // 删除表字段
            if (!CollectionUtils.isEmpty(columnList)) {
                // A name is dropped only when it is among the columns cached at check time, so
                // only columns that existed then are removed, on the main table and, when history
                // is enabled, on the history table.
                for (String fieldName : fieldNames) {
                    if (!columnList.stream().filter(column -> Objects.equals(column.getColumnName(), fieldName)).collect(Collectors.toList()).isEmpty()) {
                        dataStructProvider.deleteField(fieldName, targetResAndDataEntity.getEntityTableName());
                        if (historyTableManager.getEnableHistory(platCode, DCConst.TableType.DATATABLE)) {
                            dataStructProvider.deleteField(fieldName, targetResAndDataEntity.getEntityTableName() + HISTORY_TABLE_SUFFIX);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the items with the given ids, in the order of the ids; ids without an item are
     * skipped. Each id scans the whole list.
     */
    private List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemByIds(List<MetadataEntityInfoItemPO> targetMetadataEntityInfoItems, List<Long> delInfoItemIds) {
        List<MetadataEntityInfoItemPO> metadataEntityInfoItems = new ArrayList<>();
        for (Long id : delInfoItemIds) {
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = targetMetadataEntityInfoItems.stream().filter(s -> s.getInfoItemId().equals(id)).findFirst().orElse(null);
            if (metadataEntityInfoItemPO != null) {
                metadataEntityInfoItems.add(metadataEntityInfoItemPO);
            }
        }
        return metadataEntityInfoItems;
    }

    /**
     * Decrements counts per item, treating an item as synchronized when its infoItemStatus equals
     * TRUE.
     */
    private void handleDeleteFieldUpdateInstanceCount(List<MetadataEntityInfoItemPO> metadataEntityInfoItems, String platCode, String tokenId) {
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItems) {
            handleDeleteFieldUpdateInstanceCount(metadataEntityInfoItemPO.getDataItemId(), (DCConst.TRUE.equals(metadataEntityInfoItemPO.getInfoItemStatus())), platCode, tokenId);
        }
    }

    /**
     * @param newMetadataEntityInfoItem:
     * @param oldMetadataEntityInfoItem:
     * @param targetResAndDataEntity:
     * @param dataStructProvider:
     * @param columnList:
     * @param platCode：
     * @return: java.lang.String 失败原因
     * @description: 覆盖操作 判断字段的合法性并且同步表
     */
    private String checkAndSynchronousToDB(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO
            oldMetadataEntityInfoItem, ResAndDataEntityDTO targetResAndDataEntity, DataStructProvider dataStructProvider, List<DBColumnDTO> columnList, String platCode, Map<String, MetadataTypeVO> dataTypeMap) {
        // Validates an overwrite of one field and applies it to the table. Nothing is checked or
        // altered, and null is returned, unless a provider exists and the existing field is
        // synchronized (status TRUE). Otherwise a rename onto an existing column fails first, then
        // the required and type checks run, and then the column is altered to the new name, type,
        // length, scale and required flag. A non-null return is the failure reason; null means
        // success.
        Boolean isCheckPass = true;
        String customCheckResult = null;
        if (dataStructProvider != null && DCConst.TRUE.equals(oldMetadataEntityInfoItem.getInfoItemStatus())) {
            // The columns cached at check time rather than a fresh read, so they describe the
            // table before this import's changes.
            List<DBColumnDTO> compareColumns = columnList;
            // 判断新的字段英文名跟现在表中的是否有冲突
            Boolean dataItemNameIsChange = !newMetadataEntityInfoItem.getDataItemName().equals(oldMetadataEntityInfoItem.getDataItemName());
            // A rename fails if the new name is already a column. A rename with no clash goes on
            // to the checks below, which alter the column to the new name.
            if (dataItemNameIsChange) {
                if (compareColumns.stream().filter(s -> s.getColumnName().equals(newMetadataEntityInfoItem.getDataItemName())).count() > 0) {
                    return String.format("数据实体【%s】字段【%s】修改失败，原因：物理表里存在字段【%s】", targetResAndDataEntity.getEntityName(), oldMetadataEntityInfoItem.getDataItemName(), newMetadataEntityInfoItem.getDataItemName());
                }
            }
                // 检查类型转换和必填性，通过后修改表字段
                customCheckResult = customCheckTypeAndIsRequired(newMetadataEntityInfoItem, oldMetadataEntityInfoItem, dataStructProvider, targetResAndDataEntity.getEntityName(), targetResAndDataEntity.getEntityTableName());
                // A failing type or required check returns before any column is touched.
                if (!StringUtil.isBlank(customCheckResult)) {
                    return customCheckResult;
                }
                // The column type comes from the data type table for the provider's database kind;
                // a null length or scale is passed as 0.
                Boolean alterColumnResult =
                        dataStructProvider.alterColumn(targetResAndDataEntity.getEntityTableName(), oldMetadataEntityInfoItem.getDataItemName(), newMetadataEntityInfoItem.getDataItemName(), getColumnType(dataStructProvider.getDbType(), dataTypeMap.get(newMetadataEntityInfoItem.getDataType())), newMetadataEntityInfoItem.getDataLength() == null ? 0 : newMetadataEntityInfoItem.getDataLength().intValue(), newMetadataEntityInfoItem.getDataScale() == null ? 0 : newMetadataEntityInfoItem.getDataScale().intValue(), DCConst.TRUE.equals(newMetadataEntityInfoItem.getIsRequired()));

                // The history table receives the same alter, but its result is not checked, so
                // only the main table's outcome can fail the field.
                if (historyTableManager.getEnableHistory(platCode, DCConst.TableType.DATATABLE)) {
                    dataStructProvider.alterColumn(targetResAndDataEntity.getEntityTableName() + HISTORY_TABLE_SUFFIX, oldMetadataEntityInfoItem.getDataItemName(), newMetadataEntityInfoItem.getDataItemName()
                            , getColumnType(dataStructProvider.getDbType(), dataTypeMap.get(newMetadataEntityInfoItem.getDataType())), newMetadataEntityInfoItem.getDataLength() == null ? 0 : newMetadataEntityInfoItem.getDataLength().intValue(), newMetadataEntityInfoItem.getDataScale() == null ? 0 : newMetadataEntityInfoItem.getDataScale().intValue(), DCConst.TRUE.equals(newMetadataEntityInfoItem.getIsRequired()));
                }

                if (isCheckPass && !alterColumnResult) {
                    return String.format("数据实体【%s】字段【%s】修改失败，原因：未知", targetResAndDataEntity.getEntityName(), newMetadataEntityInfoItem.getInfoItemName());
                }
        }
        return customCheckResult;
    }


    /**
     * Maps the provider's database kind to the column type that the data type record gives for it.
     * Five kind strings are handled; any other leaves the result null.
     */
    private String getColumnType(String dbType, MetadataTypeVO metadataTypeVO) {
        String columnType = null;
        switch (dbType) {
            case "mysql":
                columnType = metadataTypeVO.getMysqlDbType();
                break;
            case "dm":
                columnType = metadataTypeVO.getDm8DbType();
                break;
            case "sqlserver":
                columnType = metadataTypeVO.getSqlDbType();
                break;
            case "postgresql":
                columnType = metadataTypeVO.getPgsqlDbType();
                break;
            case "kingbase":
                columnType = metadataTypeVO.getKingBaseDbType();
        }
        return columnType;
    }


    /**
     * @param metadataFieldWithElementVO:
     * @return: com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO
     * @description: 根据字段最新的的元数据组合转化为实体信息项对象
     */
    private MetadataEntityInfoItemPO assembleMetadataEntityInfoItem
    (MetadataFieldWithElementVO metadataFieldWithElementVO) {
        // Reads a field's state from its named system elements: required flag, scale, length and
        // sync status as Integer; data item id as Long; and data type, physical name and display
        // name as strings. A missing element or null value leaves that property null, and a
        // non-numeric value in a numeric element throws NumberFormatException. Example:
        // lzdc_sys_data_length "64" gives dataLength 64.
        MetadataEntityInfoItemPO metadataEntityInfoItem = new MetadataEntityInfoItemPO();
        // 是否必填
        MetadataItemVO isRequiredMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_is_required", metadataFieldWithElementVO.getMetadata());
        if (isRequiredMetadataItemVO != null) {
            metadataEntityInfoItem.setIsRequired(isRequiredMetadataItemVO.getElementValue() != null ? Integer.valueOf(isRequiredMetadataItemVO.getElementValue()) : null);
        }

        // 数据小数长度
        MetadataItemVO dataScaleMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_data_scale", metadataFieldWithElementVO.getMetadata());
        if (dataScaleMetadataItemVO != null) {
            metadataEntityInfoItem.setDataScale(dataScaleMetadataItemVO.getElementValue() != null ? Integer.valueOf(dataScaleMetadataItemVO.getElementValue()) : null);
        }

        // 数据长度
        MetadataItemVO dataLengthMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_data_length", metadataFieldWithElementVO.getMetadata());
        if (dataLengthMetadataItemVO != null) {
            metadataEntityInfoItem.setDataLength(dataLengthMetadataItemVO.getElementValue() != null ? Integer.valueOf(dataLengthMetadataItemVO.getElementValue()) : null);
        }

        // 数据类型
        MetadataItemVO dataTypeMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_data_type", metadataFieldWithElementVO.getMetadata());
        if (dataTypeMetadataItemVO != null) {
            metadataEntityInfoItem.setDataType(dataTypeMetadataItemVO.getElementValue());
        }

        // 字段英文名
        MetadataItemVO fieldNameMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_physical_field_name", metadataFieldWithElementVO.getMetadata());
        if (fieldNameMetadataItemVO != null) {
            metadataEntityInfoItem.setDataItemName(fieldNameMetadataItemVO.getElementValue());
        }

        // 同步状态
        MetadataItemVO syncStatusMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_sync_status", metadataFieldWithElementVO.getMetadata());
        if (syncStatusMetadataItemVO != null) {
            metadataEntityInfoItem.setInfoItemStatus(syncStatusMetadataItemVO.getElementValue() != null ? Integer.valueOf(syncStatusMetadataItemVO.getElementValue()) : null);
        }

        //dataItemId
        MetadataItemVO dataItemIdMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_data_item_id", metadataFieldWithElementVO.getMetadata());
        if (dataItemIdMetadataItemVO != null) {
            metadataEntityInfoItem.setDataItemId(dataItemIdMetadataItemVO.getElementValue() != null ? Long.valueOf(dataItemIdMetadataItemVO.getElementValue()) : null);
        }

        //字段名（中文名）
        MetadataItemVO infoItemNameMetadataItemVO = getMetadataItemByFieldName("lzdc_sys_field_name", metadataFieldWithElementVO.getMetadata());
        if (infoItemNameMetadataItemVO != null) {
            metadataEntityInfoItem.setInfoItemName(infoItemNameMetadataItemVO.getElementValue());
        }

        return metadataEntityInfoItem;
    }

    /**
     * Turns an outgoing save DTO into the same PO by copying each item into a MetadataItemVO, so
     * the new and old field states are compared through one converter.
     */
    private MetadataEntityInfoItemPO assembleMetadataEntityInfoItem(SaveMetadataValueFieldDTO saveMetadataValueFieldDTO) {
        MetadataFieldWithElementVO metadataFieldWithElementVO = new MetadataFieldWithElementVO();
        List<MetadataItemVO> metadata = new ArrayList<>();
        for (SaveMetadataItemElementDTO saveMetadataItemElementDTO : saveMetadataValueFieldDTO.getItems()) {
            MetadataItemVO metadataItemVO = new MetadataItemVO();
            BeanUtils.copyProperties(saveMetadataItemElementDTO, metadataItemVO);
            metadata.add(metadataItemVO);
        }
        metadataFieldWithElementVO.setMetadata(metadata);

        // Values read here are the ones about to be saved, not those currently stored.
        return assembleMetadataEntityInfoItem(metadataFieldWithElementVO);
    }

    /**
     * Builds a table provider for a data source, or returns null when the id is null or the client
     * finds no data source; callers treat null as no table. The data source VO is copied into a
     * DTO and passed to DataStructProvider.getDataBaseProvider, whose result object is the
     * provider.
     */
    private DataStructProvider getDataStructProvider(String tokenId, Long dataSourceId, String platCod) {
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = ((ResultEntity<DataSourceVO>) dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCod, tokenId)).getObj();
        }
        if (dataSourceVO == null) {
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        @SuppressWarnings("unchecked") DataStructProvider dataStructProvider = ((ResultEntity<DataStructProvider>) DataStructProvider.getDataBaseProvider(dataSourceDTO)).getObj();
        return dataStructProvider;
    }


    /**
     * Decides whether the column's existing data allows the change. Making a column required fails
     * when the old field was not required and the column holds a null value. Type compatibility is
     * checked only when the column holds data and the old type is one of five known names;
     * otherwise null is returned. The old data type must be non-null here, because a switch on a
     * null String throws.
     */
    private String customCheckTypeAndIsRequired(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, DataStructProvider dataStructProvider, String entityName, String tableName) {
        // Read before the required check but used only for the type check.
        Boolean isExistDataColumn = dataStructProvider.isExistDataColumn(tableName, oldMetadataEntityInfoItem.getDataItemName());
        //非必填变必填时，若字段数据中出现过为空的字段
        if (DCConst.FALSE.equals(oldMetadataEntityInfoItem.getIsRequired()) && DCConst.TRUE.equals(newMetadataEntityInfoItem.getIsRequired()) && dataStructProvider.isExistNullDataColumn(tableName, oldMetadataEntityInfoItem.getDataItemName())) {
            return String.format("数据实体【%s】字段【%s】修改失败，原因：设置必填失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
        }
        String result = null;
        //只要在表中有实际字段数据，检查类型是否兼容
        if (isExistDataColumn) {
            switch (oldMetadataEntityInfoItem.getDataType()) {
                case "String":
                    result = customCheckOldTypeIsString(newMetadataEntityInfoItem, oldMetadataEntityInfoItem, dataStructProvider, tableName, entityName);
                    break;
                case "Numeric":
                    result = customCheckOldTypeIsNumeric(newMetadataEntityInfoItem, oldMetadataEntityInfoItem, dataStructProvider, tableName, entityName);
                    break;
                case "DateTime":
                    result = customCheckOldTypeIsDateTime(newMetadataEntityInfoItem, oldMetadataEntityInfoItem, dataStructProvider, tableName, entityName);
                    break;
                case "Int":
                    result = customCheckOldTypeIsInt(newMetadataEntityInfoItem, oldMetadataEntityInfoItem, dataStructProvider, tableName, entityName);
                    break;
                case "Long":
                    result = customCheckOldTypeIsLong(newMetadataEntityInfoItem, oldMetadataEntityInfoItem, dataStructProvider, tableName, entityName);
                    break;
                default:
                    break;
            }

        }
        return result;
    }


    /**
     * @param newMetadataEntityInfoItem:
     * @param oldMetadataEntityInfoItem:
     * @param dataStructProvider:
     * @param tableName:
     * @param entityName:
     * @return: java.lang.String 失败原因
     * @description: 原类型是字符串
     */
    private String customCheckOldTypeIsString(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, DataStructProvider dataStructProvider, String
            tableName, String entityName) {
        // From String, a change to Numeric, DateTime, Int or Long fails; staying String or moving
        // to any other type name passes. Example: a String column holding data that is changed to
        // Int returns the failure message.
        switch (newMetadataEntityInfoItem.getDataType()) {
            case "Numeric":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：字符串类型转换成数值类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "DateTime":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：字符串类型转换成日期类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Int":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：字符串类型转换成整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Long":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：字符串类型转换成长整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "String":
            default:
                return null;
        }
    }


    /**
     * @param newMetadataEntityInfoItem:
     * @param oldMetadataEntityInfoItem:
     * @param dataStructProvider:
     * @param tableName:
     * @param entityName:
     * @return: java.lang.String 失败原因
     * @description: 原类型是长整数
     */
    private String customCheckOldTypeIsLong(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, DataStructProvider dataStructProvider, String
            tableName, String entityName) {
        // From Long, a change to Numeric, DateTime or Int fails; String, Long and unknown names
        // pass.
        switch (newMetadataEntityInfoItem.getDataType()) {
            case "Numeric":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：长整数类型转换成数值类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "DateTime":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：长整数类型转换成日期类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Int":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：长整数类型转换成整数值类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "String":
            case "Long":
            default:
                return null;
        }
    }

    /**
     * @param newMetadataEntityInfoItem:
     * @param oldMetadataEntityInfoItem:
     * @param dataStructProvider:
     * @param tableName:
     * @param entityName:
     * @return: java.lang.String 失败原因
     * @description: 原类型是整数
     */
    private String customCheckOldTypeIsInt(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, DataStructProvider dataStructProvider, String
            tableName, String entityName) {
        // From Int, a change to Numeric, DateTime or Long fails, so even widening to Long is
        // refused; String, Int and unknown names pass.
        switch (newMetadataEntityInfoItem.getDataType()) {
            case "Numeric":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：整数类型转换成数值类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "DateTime":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：整数类型转换成日期类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Long":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：整数类型转换成长整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "String":
            case "Int":
            default:
                return null;
        }
    }

    /**
     * @param newMetadataEntityInfoItem:
     * @param oldMetadataEntityInfoItem:
     * @param dataStructProvider:
     * @param tableName:
     * @param entityName:
     * @return: java.lang.String 失败原因
     * @description: 原类型是日期
     */
    private String customCheckOldTypeIsDateTime(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, DataStructProvider dataStructProvider, String
            tableName, String entityName) {
        // From DateTime, a change to Numeric, Int or Long fails; String, DateTime and unknown
        // names pass.
        switch (newMetadataEntityInfoItem.getDataType()) {
            case "Numeric":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：日期类型转换成数值类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Int":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：日期类型转换成整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Long":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：日期类型转换成长整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "String":
            case "DateTime":
            default:
                return null;
        }
    }

    /**
     * @param newMetadataEntityInfoItem:
     * @param oldMetadataEntityInfoItem:
     * @param dataStructProvider:
     * @param tableName:
     * @param entityName:
     * @return: java.lang.String 失败原因
     * @description: 原类型是数值类型
     */
    private String customCheckOldTypeIsNumeric(MetadataEntityInfoItemPO newMetadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, DataStructProvider dataStructProvider, String
            tableName, String entityName) {
        // From Numeric, a change to DateTime, Int or Long fails; String, Numeric and unknown names
        // pass.
        switch (newMetadataEntityInfoItem.getDataType()) {
            case "DateTime":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：数值类型转换成日期类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Int":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：数值类型转换成整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "Long":
                return String.format("数据实体【%s】字段【%s】修改失败，原因：数值类型转换成长整数类型失败", entityName, newMetadataEntityInfoItem.getInfoItemName());
            case "String":
            case "Numeric":
            default:
                return null;
        }
    }


    /**
     * @param importedTargetFieldDataMap:
	 * @param sourceDeleteRefBizIds: 原始实体被标记为删除的业务字段Ids
	 * @return: java.util.List<java.lang.Long> 目标平台删除字段id
     * @description: 获取标记为删除且在目标平台已导入的字段id
     */
    private List<Long> getDelInfoItemIds(Map<Long, MetadataFieldWithElementVO> importedTargetFieldDataMap, List<Long> sourceDeleteRefBizIds) {
        // Example: marked ids [102, 103], with only 102 imported as target field 9001, give
        // [9001]. The order follows sourceDeleteRefBizIds.
        List<Long> delInfoItemIds = new ArrayList<>();
        // source里是否有字段标记为了删除
        for (Long fieldId : sourceDeleteRefBizIds) {
            // 如果要标记为删除的id在已经导入的数据里面有的话 则可以进行删除
            if (importedTargetFieldDataMap.containsKey(fieldId)) {
                MetadataFieldWithElementVO metadataFieldWithElementVO = importedTargetFieldDataMap.get(fieldId);
                delInfoItemIds.add(Long.valueOf(metadataFieldWithElementVO.getId()));
            }
        }
        return delInfoItemIds;
    }


    /**
     * @param importedTargetFieldDataMap:
	 * @param sourceDeleteFieldIds:
	 * @return: java.util.List<java.lang.String>
     * @description: 获取哪些删除字段的英文名 用来同步表
     */
    private List<String> getDelFieldNames(Map<Long, MetadataFieldWithElementVO> importedTargetFieldDataMap, List<Long> sourceDeleteFieldIds) {
        // Built from the same keys as getDelInfoItemIds, but fields without a physical name
        // element are skipped only here, so the two lists can differ in length. They are used
        // separately: ids for metadata deletion, names for column drops.
        List<String> delFieldNames = new ArrayList<>();

        // source里是否有字段标记为了删除
        for (Long fieldId : sourceDeleteFieldIds) {
            if (importedTargetFieldDataMap.containsKey(fieldId)) {
                MetadataFieldWithElementVO metadataFieldWithElementVO = importedTargetFieldDataMap.get(fieldId);
                // 获取目标平台字段英文名
                MetadataItemVO metadataItemVO = getMetadataItemByFieldName("lzdc_sys_physical_field_name", metadataFieldWithElementVO.getMetadata());
                if (metadataItemVO != null) {
                    delFieldNames.add(metadataItemVO.getElementValue());
                }
            }
        }
        return delFieldNames;
    }

    /**
     * Returns the first item whose elementName equals the name exactly (case-sensitive), or null.
     */
    private MetadataItemVO getMetadataItemByFieldName(String filedName, List<MetadataItemVO> metadataItems) {
        MetadataItemVO metadataItemVO = metadataItems.stream().filter(s -> s.getElementName().equals(filedName)).findFirst().orElse(null);
        return metadataItemVO;
    }


    /**
     * Same lookup as getMetadataItemByFieldName, over save DTOs.
     */
    private SaveMetadataItemElementDTO getSaveMetadataItemElementByFieldName(String filedName, List<SaveMetadataItemElementDTO> items) {
        SaveMetadataItemElementDTO saveMetadataItemElementDTO = items.stream().filter(s -> s.getElementName().equals(filedName)).findFirst().orElse(null);
        return saveMetadataItemElementDTO;
    }

    //按字段名获取元数据项
    private List<MetadataItemVO> getMetadataItemByFieldNames(List<String> filedNames, List<MetadataItemVO> metadataItems) {
        // Keeps the order of filedNames; names without an item are skipped.
        List<MetadataItemVO> metadataItemVOList = new ArrayList<>();
        for (String filedName : filedNames) {
            MetadataItemVO metadataItemVO = getMetadataItemByFieldName(filedName, metadataItems);
            if (metadataItemVO != null) {
                metadataItemVOList.add(metadataItemVO);
            }
        }
        return metadataItemVOList;
    }

    //移除不需要的字段
    private void removeSaveMetadataItemElementByFieldNames(List<String> filedNames, List<SaveMetadataItemElementDTO> items) {
        // Removes only the first element with each name, so a list holding two elements with the
        // same name keeps the second.
        for (String filedName : filedNames) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = getSaveMetadataItemElementByFieldName(filedName, items);
            if (saveMetadataItemElementDTO != null) {
                items.remove(saveMetadataItemElementDTO);
            }
        }
    }


    /**
     * Replaces the system elements copied from a source field with target-side values. Identity,
     * delete flag, reference ids, version, owning entity, sync status and re-edit flag are
     * removed. Then, when the target defines them: ref field id becomes the source field id, ref
     * business field id the source business id, ref version the source's lzdc_sys_version value
     * (null if absent), and entity id the target entity id. getImportedTargetFieldDataMap keys on
     * the business id written here, so a later import of the same field updates it instead of
     * adding a copy.
     */
    private void addDefaultFieldValue(List<MetadataItemVO> targetMetadataItems, MetadataFieldWithElementVO sourceMetadataFieldWithElementVO, List<SaveMetadataItemElementDTO> items, ResAndDataEntityDTO targetResAndDataEntity) {
        List<String> removeFieldNames = new ArrayList<>();
        removeFieldNames.add("lzdc_sys_id");
        removeFieldNames.add("lzdc_sys_is_delete");
        removeFieldNames.add("lzdc_sys_ref_field_id");
        removeFieldNames.add("lzdc_sys_ref_biz_field_id");
        removeFieldNames.add("lzdc_sys_ref_field_version");
        removeFieldNames.add("lzdc_sys_entity_id");
        removeFieldNames.add("lzdc_sys_sync_status");
        removeFieldNames.add("lzdc_sys_is_reedit");

        removeSaveMetadataItemElementByFieldNames(removeFieldNames, items);
        MetadataItemVO metadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_field_id", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            metadataItemVO.setElementValue(sourceMetadataFieldWithElementVO.getId().toString());
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, items);
        }
        metadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_biz_field_id", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            metadataItemVO.setElementValue(sourceMetadataFieldWithElementVO.getBusinessId().toString());
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, items);
        }

        metadataItemVO = getMetadataItemByFieldName("lzdc_sys_ref_field_version", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            metadataItemVO.setElementValue(getMetadataItemByFieldName("lzdc_sys_version", sourceMetadataFieldWithElementVO.getMetadata()) != null ? getMetadataItemByFieldName("lzdc_sys_version", sourceMetadataFieldWithElementVO.getMetadata()).getElementValue() : null);
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, items);
        }

        metadataItemVO = getMetadataItemByFieldName("lzdc_sys_entity_id", targetMetadataItems);
        if (metadataItemVO != null) {
            SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
            metadataItemVO.setElementValue(targetResAndDataEntity.getEntityId().toString());
            handleSaveMetadataItemElementList(saveMetadataItemElementDTO, metadataItemVO, items);
        }
    }

    /**
     * Copies the definition, together with the value just set on the target item, into a fresh DTO
     * and appends it. The target items are shared by every field in the import loop, so each value
     * must be copied right after it is set, before the next field overwrites it.
     */
    private void handleSaveMetadataItemElementList(SaveMetadataItemElementDTO saveMetadataItemElementDTO, MetadataItemVO metadataItemVO, List<SaveMetadataItemElementDTO> items) {
        BeanUtils.copyProperties(metadataItemVO, saveMetadataItemElementDTO);
        items.add(saveMetadataItemElementDTO);
    }


    /**
    * @description: 在目标目录下新建实体目录并保存实体
    * @return: com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO
    */
    private ResAndDataDirectoryDTO addDirectoryAndEntity(ResAndDataEntityDTO sourceResAndDataEntity, Long parentDirectoryId, String platCode, Integer
            dataResourceCategory, UserInfoDTO userInfoDTO, String tokenId) {
        // Creates the target directory and entity for a first import. The directory takes the
        // source entity's name and code, a new id from WorkerId, the chosen parent, the caller's
        // user and organization, type ITEM_INFO and the next sibling order. The entity is a
        // property copy of the source with the new directory, the source business id as
        // refBizEntityId, and the entity id cleared before saving. Only the directory is returned;
        // the caller reads the saved entity back by directory.
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = new ResAndDataDirectoryDTO();
        resAndDataDirectoryDTO.setDirectoryName(sourceResAndDataEntity.getEntityName());
        resAndDataDirectoryDTO.setDirectoryCode(sourceResAndDataEntity.getEntityCode());
        resAndDataDirectoryDTO.setDirectoryId((Long) WorkerId.getNextId(Long.class));
        resAndDataDirectoryDTO.setParentDirectoryId(parentDirectoryId);
        resAndDataDirectoryDTO.setUserId(userInfoDTO.getUserId());
        resAndDataDirectoryDTO.setOrganizationId(userInfoDTO.getOrganizationId());
        resAndDataDirectoryDTO.setDirectoryType(DCConst.MetadataDirectoryType.ITEM_INFO);
        resAndDataDirectoryDTO.setIsDelete(DCConst.FALSE);
        resAndDataDirectoryDTO.setCreateTime(new Date());
        resAndDataDirectoryDTO.setUpdateTime(new Date());
        resAndDataDirectoryDTO.setDataCategory(dataResourceCategory);
        // Computed before the insert, so the new directory is not yet among its own siblings.
        resAndDataDirectoryDTO.setDirectoryOrder(getMaxDirectoryOrder(parentDirectoryId, dataResourceCategory, platCode, null));
        MetadataManager.insertMetadataDirectory(resAndDataDirectoryDTO, platCode, dataResourceCategory);

        ResAndDataEntityDTO resAndDataEntityDTO = new ResAndDataEntityDTO();
        BeanUtils.copyProperties(sourceResAndDataEntity, resAndDataEntityDTO);
        resAndDataEntityDTO.setCreateTime(new Date());
        resAndDataEntityDTO.setUpdateTime(new Date());
        resAndDataEntityDTO.setUserId(userInfoDTO.getUserId());
        resAndDataEntityDTO.setOrganizationId(userInfoDTO.getOrganizationId());
        // Links the copied entity to the directory just inserted instead of the source entity's
        // directory.
        resAndDataEntityDTO.setDirectoryId(resAndDataDirectoryDTO.getDirectoryId());
        resAndDataEntityDTO.setRefBizEntityId(sourceResAndDataEntity.getBusinessId());
        // Cleared after the property copy so the source entity's id is not carried into the new
        // entity.
        resAndDataEntityDTO.setEntityId(null);
        MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, dataResourceCategory, tokenId);
        return resAndDataDirectoryDTO;
    }

    /**
     * Returns the order for a new child of parentDirectoryId: one more than the highest sibling
     * order, or 1 when there are no siblings. At Integer.MAX_VALUE the value is kept rather than
     * incremented, which avoids overflow to a negative number, so the new directory shares that
     * order. Example: siblings numbered up to 7 give 8.
     */
    private Integer getMaxDirectoryOrder(Long parentDirectoryId, Integer dataResourceCategory, String platCode, Long specialDatabaseId) {
        ResAndDataDirectoryDTO maxOrderDirectory = MetadataManager.selectMaxDirectoryOrderByDirectoryId(parentDirectoryId, dataResourceCategory, platCode, specialDatabaseId);
        if (maxOrderDirectory != null) {
            if (maxOrderDirectory.getDirectoryOrder() == Integer.MAX_VALUE) {
                return maxOrderDirectory.getDirectoryOrder();
            }
            return maxOrderDirectory.getDirectoryOrder() + 1;
        }
        return 1;
    }
}
