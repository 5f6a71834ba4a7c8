/*
 * Serves directory and entity requests for both resource and data directories. A category flag,
 * isResources or dataCategory, picks the storage path: resource directories are read and written
 * through the resources DAO as ResDirectoryPO and copied into MetadataDirectoryPO by matching
 * property names, while other directories use the metadata DAO directly. Tree, ancestor and
 * existence queries go to MetadataManager. Entity reads and writes go mostly to the standard
 * service, through DataStandardClient or MetadataManager, with some lookups on the platform's
 * entity table. getEntityBaseInfo groups an entity's metadata items by metadata class for display.
 * saveEntityBaseInfo checks the entity's name and code, saves the entity remotely, records it
 * locally and, for resources, renames the directory's file table.
 */
package com.prirera.data.resource.service.metadata.impl;

import static com.prirera.dcbase.dcconst.DCConst.FALSE;
import static com.prirera.dcbase.dcconst.DCConst.TRUE;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resdata.GetEntityBaseInfoDTO;
import com.prirera.data.center.entity.dto.standard.metadata.EntityDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO;
import com.prirera.data.center.entity.dto.standard.tag.TagDTO;
import com.prirera.data.center.entity.dto.standard.tag.UpdateTagMsg;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.standard.metadata.GetEntityBaseInfoVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataClasssVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.version.VersionContentVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.dao.resources.IResourcesDao;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.SaveEntityBaseInfoDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResDirectoryPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeContainEntityIdVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.dcconst.DCConst.DataResourceCategory;
import com.prirera.dcbase.dcconst.DCConst.MetadataCategory;
import com.prirera.dcbase.dcconst.DCConst.MetadataDirectoryType;
import com.prirera.dcbase.dcconst.DCConst.MetadataInfoValue;
import com.prirera.dcbase.dcconst.DCConst.ServerClientType;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * RefreshScope makes Spring Cloud rebuild this bean when configuration is refreshed; Service
 * registers it so the injected fields below are filled.
 */
@RefreshScope
@Service
public class ResAndDataDirEntityImpl implements IResAndDataDirEntity {

    /**
     * 系统内置字段
     */
    private final static List<String> INNER_ELEMENT_NAMES = Arrays.asList( "lzdc_sys_create_time",
            "lzdc_sys_update_time", "lzdc_sys_data_count");

    /**
     * Remote client for the standard service. It supplies metadata classes, entities with their
     * elements, version lists and the entity save used by getEntityBaseInfo and
     * saveEntityBaseInfo.
     */
    @Autowired
    private DataStandardClient standardClient;

    /**
     * Records the entity locally once the standard service has saved it; saveEntityBaseInfo picks
     * the resources or metadata variant by dataCategory.
     */
    @Autowired
    IResAndDataResource iResAndDataResource;

    /**
     * Appended to the entity's name, table name and code to name the directory's file table;
     * entity code "orders" gives file table code "orders_file".
     */
    private static String FILE_SUFFIX = "_file";

    /**
     * @Description 标准实体固定字段
     */
    public static List<String> STANDARD_ENTITY_FIX_FIELDS = Arrays.asList("lzdc_sys_ref_entity_id",
            "lzdc_sys_ref_entity_version", "lzdc_sys_ref_biz_entity_id", "lzdc_sys_version");


    /**
     * The int id is widened to long only on the resources path, where the by-id lookup takes a
     * Long.
     */
    @Override
    public MetadataDirectoryPO selectOne(int id, Integer isResources, String platCode) {
        // RES.equals is called on the constant, so a null isResources does not throw and takes the
        // metadata path.
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            // The resources DAO has no selectOne; its lookup by id reads the same row.
            return this.selectDirectoryByDirectoryId((long) id, isResources, platCode);
        }
        // The metadata DAO is fetched per call for the given platCode, so each platform is served
        // by its own DAO.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectOne(id);
    }

    /**
     * Same routing as selectOne: resources by id, everything else through the metadata DAO's
     * selectTwo.
     */
    @Override
    public MetadataDirectoryPO selectTwo(int id, Integer isResources, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            // The resources DAO has no selectTwo; its lookup by id reads the same row.
            return this.selectDirectoryByDirectoryId((long) id, isResources, platCode);
        }
        // A null isResources also ends here, because only an exact match with RES takes the
        // resources branch.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectTwo(id);
    }

    @Override
    public void insertMetadataDirectory(MetadataDirectoryPO metadataDirectory, Integer isResources, String platCode) {
        // Resource directories live in their own table and need the ResDirectoryPO type, so the
        // caller's object is copied first.
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            ResDirectoryPO resDirectoryPO = new ResDirectoryPO();
            // copyProperties copies only properties whose names and types match in both classes;
            // anything else is left unset on the copy.
            BeanUtils.copyProperties(metadataDirectory, resDirectoryPO);
            // The copy is one-way: the caller's metadataDirectory is not updated from
            // resDirectoryPO after the insert.
            ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).insertMetadataDirectory(resDirectoryPO);
        } else {
            ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).insertMetadataDirectory(metadataDirectory);
        }
    }

    /**
     * Returns whatever count the chosen DAO's update returns, so callers can tell whether a row
     * matched.
     */
    @Override
    public Integer updateMetadataDirectory(MetadataDirectoryPO metadataDirectory, Integer isResources, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            // Same copy as for inserts, because the resources DAO only accepts its own PO type.
            ResDirectoryPO resDirectoryPO = new ResDirectoryPO();
            BeanUtils.copyProperties(metadataDirectory, resDirectoryPO);
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).updateMetadataDirectory(resDirectoryPO);
        }
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).updateMetadataDirectory(metadataDirectory);
    }

    @Override
    public void updateChildMetadataDirectoryLevel(Long directoryId, Integer directoryLevel, Integer isResources, String platCode) {
        // MetadataManager does the recursive level update for both categories, so no routing
        // happens here.
        MetadataManager.updateChildMetadataDirectoryLevel(directoryId, directoryLevel, isResources, platCode);
    }

    // 根据目录ID查询目录
    @Override
    public MetadataDirectoryPO selectDirectoryByDirectoryId(Long directoryId, Integer isResources, String platCode) {
        // Stays null when the resources DAO finds no row, so both paths hand the caller null for a
        // missing directory.
        MetadataDirectoryPO parentMetadatadirectory = null;
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            ResDirectoryPO resDirectoryPO = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryByDirectoryId(directoryId);
            // Copying only when a row exists keeps a missing directory from turning into an empty
            // object.
            if (resDirectoryPO != null) {
                parentMetadatadirectory = new MetadataDirectoryPO();
                BeanUtils.copyProperties(resDirectoryPO, parentMetadatadirectory);
            }
        } else {
            // On the metadata path the DAO's result is returned as it is, null included.
            parentMetadatadirectory = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        }
        return parentMetadatadirectory;
    }

    // 根据目录ID查询目录
    @Override
    public MetadataDirectoryVO getDirectoryByDirectoryId(Long directoryId, Integer isResources, String platCode) {
        // Reuses the routing in selectDirectoryByDirectoryId, so both categories are handled in
        // one place.
        MetadataDirectoryPO metadataDirectoryPO = this.selectDirectoryByDirectoryId(directoryId, isResources, platCode);
        // The VO is created before the lookup result is checked, so the method never returns null;
        // a missing directory yields a VO with every property unset.
        MetadataDirectoryVO metadataDirectoryVO = new MetadataDirectoryVO();
        if (!Objects.isNull(metadataDirectoryPO)) {
            BeanUtils.copyProperties(metadataDirectoryPO, metadataDirectoryVO);
        }
        return metadataDirectoryVO;
    }

    // 根据父目录ID查询直接子目录列表
    @Override
    public List<MetadataDirectoryPO> selectDirectoryListByDirectoryId(Long directoryId, Integer dataCategory, Integer directoryType, List<Long> targetDirectoryIdList, Integer isResources, String platCode) {
        // Starts empty so the resources path can fill it one converted element at a time.
        List<MetadataDirectoryPO> poList = new ArrayList<>();
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            // Only the directory id, type and target id list reach the resources DAO.
            List<ResDirectoryPO> resDirectoryPOList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryListByDirectoryId(directoryId, directoryType, targetDirectoryIdList);
            for (ResDirectoryPO resDirectoryPO: resDirectoryPOList) {
                MetadataDirectoryPO metadataDirectoryPO = new MetadataDirectoryPO();
                // Each resource row becomes a new MetadataDirectoryPO, so callers see one type
                // from both paths.
                BeanUtils.copyProperties(resDirectoryPO, metadataDirectoryPO);
                poList.add(metadataDirectoryPO);
            }
        } else {
            // The metadata DAO already returns MetadataDirectoryPO, so its list replaces the empty
            // one unchanged.
            poList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryListByDirectoryId(directoryId,directoryType,targetDirectoryIdList);
        }
        return poList;
    }

    @Override
    public List<DirectoryTreeContainEntityIdVO> selectDirectoryTreeContainEntityId(Long directoryId, Integer isResources, String platCode) {
        // The tree below the directory (the whole tree for a null id), flat: each node carries its
        // parent id, from which DataResourceManager.getTreeContainEntityIdResult builds the tree.
        return MetadataManager.selectAllDirectoryByDirectoryId(directoryId, isResources, null, null, null, platCode, null).stream().map(directory -> {
            // Each node keeps only its id and parent id; every other directory field is dropped.
            DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO = new DirectoryTreeContainEntityIdVO();
            directoryTreeContainEntityIdVO.setDirectoryId(directory.getDirectoryId());
            directoryTreeContainEntityIdVO.setParentDirectoryId(directory.getParentDirectoryId());
            return directoryTreeContainEntityIdVO;
        }).collect(Collectors.toList());
    }

    @Override
    public List<MetadataDirectoryPO> selectDirectoryTreeContainMasterTable(Long directoryId, Integer dataCategory, Integer directoryType, Integer isResources, String platCode) {
        // Resource rows are converted one by one into MetadataDirectoryPO; the order of the DAO's
        // list is kept.
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType).stream().map(resDirectoryPO -> {
                MetadataDirectoryPO metadataDirectoryPO = new MetadataDirectoryPO();
                BeanUtils.copyProperties(resDirectoryPO, metadataDirectoryPO);
                return metadataDirectoryPO;
            }).collect(Collectors.toList());
        }
        // The metadata DAO receives the same three filters and returns its own PO type directly.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType);
    }

    @Override
    public List<MetadataDirectoryPO> selectDirectoryTreeContainMasterTableByName(String directoryName, Integer dataCategory, Integer directoryType, Integer isResources, String platCode) {
        // Same conversion as the id-based variant, with the directory name as the filter instead
        // of an id.
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryTreeContainMasterTableByName(directoryName, dataCategory, directoryType).stream().map(resDirectoryPO -> {
                MetadataDirectoryPO metadataDirectoryPO = new MetadataDirectoryPO();
                BeanUtils.copyProperties(resDirectoryPO, metadataDirectoryPO);
                return metadataDirectoryPO;
            }).collect(Collectors.toList());
        }
        // Metadata directories are matched by name in the metadata DAO with the same category and
        // type filters.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryTreeContainMasterTableByName(directoryName, dataCategory, directoryType);
    }

    @Override
    public List<MetadataDirectoryPO> selectDirectoryContainMasterTableByParentId(Long directoryId, Integer dataCategory, Integer directoryType, Integer isResources, String platCode) {
        // The DAO statement selectDirectoryTreeContainMasterTable answers the direct children of the
        // directory that are folders or hold a master entity.
        return this.selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType, isResources, platCode);
    }

    @Override
    public void updateParentDirectoryIdNull(Long directoryId, Integer isResources, String platCode) {
        // MetadataManager clears the parent id on whichever table isResources selects.
        MetadataManager.updateParentDirectoryIdNull(directoryId, isResources, platCode);
    }

    @Override
    public List<DirectoryTreeContainEntityIdVO> selectRecursionDirectoryContainEntityId(Long directoryId, Integer isResources, String platCode) {
        // The directory itself and everything below it, flat, each node with its parent id.
        return MetadataManager.selectRecursionChildDirByDirId(directoryId, platCode, isResources).stream().map(directory -> {
            // Only the id pair is kept, the same shape selectDirectoryTreeContainEntityId returns.
            DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO = new DirectoryTreeContainEntityIdVO();
            directoryTreeContainEntityIdVO.setDirectoryId(directory.getDirectoryId());
            directoryTreeContainEntityIdVO.setParentDirectoryId(directory.getParentDirectoryId());
            return directoryTreeContainEntityIdVO;
        }).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectParentDirectoryIdList(Long directoryId, Integer isResources, String platCode) {
        // The ancestors' ids (the directory itself excluded), top level first.
        return MetadataManager.getParentDirectoryIds(directoryId, isResources, platCode).stream().map(Long::valueOf).collect(Collectors.toList());
    }

    @Override
    public List<DirectoryTreeContainEntityIdVO> selectRecursionDirectoryContainEntityIdByName(String directoryName, Integer isResources, String platCode) {
        // The directories whose name contains the given one, with all their ancestors, flat.
        return MetadataManager.selectAllDirectoryByDirectoryId(null, isResources, null, directoryName, null, platCode, null).stream().map(directory -> {
            // Same id-pair shape as the other tree queries, so callers can build the tree from
            // either result.
            DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO = new DirectoryTreeContainEntityIdVO();
            directoryTreeContainEntityIdVO.setDirectoryId(directory.getDirectoryId());
            directoryTreeContainEntityIdVO.setParentDirectoryId(directory.getParentDirectoryId());
            return directoryTreeContainEntityIdVO;
        }).collect(Collectors.toList());
    }

    @Override
    public MetadataDirectoryPO selectMaxDirectoryOrderByDirectoryId(Long directoryId, Integer dataCategory, Integer isResources, String platCode) {
        // The child of the directory with the highest order, in any special database.
        return MetadataManager.selectMaxDirectoryOrderByDirectoryId(directoryId, isResources, platCode, null);
    }

    @Override
    public int checkExistsDirectory(Map<String, Object> param, Integer isResources, String platCode) {
        // Existence is decided by the manager from the keys in param; the int is its count of
        // matches.
        return MetadataManager.checkExistsDirectory(param, platCode, isResources);
    }

    @Override
    public List<MetadataDirectoryPO> checkExistsDirectoryCode(Map<String, Object> param, Integer isResources, String platCode) {
        // Copied into a new list so callers can change it without touching the list the manager
        // returned.
        return new ArrayList<>(MetadataManager.checkExistsDirectoryCode(param, platCode, isResources));
    }

    @Override
    public Integer deleteDirectoryByDirectoryId(Long directoryId, Integer isResources, String platCode) {
        // Returns the manager's count of removed directories for the chosen category.
        return MetadataManager.deleteDirectoryByDirectoryId(directoryId, isResources, platCode);
    }

    @Override
    public List<MetadataDirectoryPO> selectAllDirectoryByDirectoryId(Long directoryId, Integer dataCategory, Integer directoryType, String directoryName, List<Long> targetDirectoryIdList, Integer isResources, String platCode) {
        // Passes every filter through; the trailing null is the same argument the other manager
        // calls here leave open.
        return new ArrayList<>(MetadataManager.selectAllDirectoryByDirectoryId(directoryId, isResources, directoryType, directoryName, targetDirectoryIdList, platCode, null));
    }

    @Override
    public List<MetadataDirectoryPO> selectSpaceDataAllDirectoryByDirectoryId(Long directoryId, Integer dataCategory, Integer directoryType, Integer isResources, String platCode) {
        // Same manager query without name or target-id filters, so the result is the directory
        // with its whole subtree of the given type.
        return new ArrayList<>(MetadataManager.selectAllDirectoryByDirectoryId(directoryId, isResources, directoryType, null, null, platCode, null));
    }

    @Override
    public List<MetadataDirectoryPO> selectAllDirectoryByDirectoryIds(List<Long> ids, Integer dataCategory, Integer directoryType, Integer isResources, String platCode) {
        // Looks up a batch of directories by id in one manager call for the chosen category.
        return new ArrayList<>(MetadataManager.selectAllDirectoryByDirectoryIds(ids, isResources, directoryType, platCode, null));
    }

    @Override
    public List<MetadataDirectoryPO> selectAllDirectoryByName(String directoryName, Integer dataCategory, Integer directoryType, Integer isResources, String platCode) {
        // The directories of the type whose name contains the given one, with their ancestors.
        return new ArrayList<>(MetadataManager.selectAllDirectoryByDirectoryId(null, isResources, directoryType, directoryName, null, platCode, null));
    }

    @Override
    public List<MetadataDirectoryPO> selectAllDirectoryById(String directoryId, Integer dataCategory, Integer isResources, String platCode) {
        // The directory and all its ancestors.
        return new ArrayList<>(MetadataManager.selectAllDirectoryById(directoryId, isResources, platCode, null));
    }

    @Override
    public List<MetadataDirectoryPO> selectAllDirectoryByDirectoryName(String directoryName, Integer isResources, String platCode) {
        // Same name search as selectAllDirectoryByName but with no type filter, so every type is
        // matched.
        return new ArrayList<>(MetadataManager.selectAllDirectoryByDirectoryId(null, isResources, null, directoryName, null, platCode, null));
    }

    @Override
    public int selectTotalDirectoryByDataSourceId(Long dataSourceId, Integer directoryType, Integer isResources, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            // The resources DAO has no count by data source, so the directories of the type are
            // counted here.
            return (int) MetadataManager.selectDirectoryByType(directoryType, platCode, isResources).stream()
                    .filter(directory -> Objects.equals(dataSourceId, directory.getDataSourceId())).count();
        }
        // On the metadata path the DAO counts directories of the type that reference the data
        // source.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectTotalDirectoryByDataSourceId(dataSourceId, directoryType);
    }

    @Override
    public List<MetadataDirectoryPO> selectDirectoryListByFileTableId(Long fileTableId, Integer isResources, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(isResources)) {
            // The resources DAO has no lookup by file table, so all directories are filtered here.
            return MetadataManager.selectAllDirectoryByDirectoryId(null, isResources, null, null, null, platCode, null).stream()
                    .filter(directory -> Objects.equals(fileTableId, directory.getFileTableId())).collect(Collectors.toList());
        }
        // The metadata DAO can look up directories by file table directly.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryListByFileTableId(fileTableId);
    }

    @Override
    public List<MetadataDirectoryPO> getDirectoriesByEntityIds(List<Long> entityIds, Integer isResources, String platCode) {
        // The standard service knows each entity's directory. The signature carries no token, so
        // "0" is sent, as elsewhere without one.
        Map<Long, Long> directoryIdMap = standardClient.getDirectoryIdsByEntityIds(entityIds, isResources, platCode, "0").getObj();
        // The map's values are the directory ids; when several entities share a directory the id
        // repeats, and the list is passed on as it is.
        return new ArrayList<>(MetadataManager.selectAllDirectoryByDirectoryIds(new ArrayList<>(directoryIdMap.values()), isResources, null, platCode, null));
    }

    @Override
    public void updateMetadataEntity(MetadataEntityPO metadataEntity, Integer isResources, String platCode) {
        // Entities are kept by the standard service; only the elements saveCommonMetadataEntity
        // handles are written. No token in the signature, so "0" is sent.
        ResAndDataEntityDTO resAndDataEntityDTO = new ResAndDataEntityDTO();
        // Copies matching properties into the DTO that saveCommonMetadataEntity expects.
        BeanUtils.copyProperties(metadataEntity, resAndDataEntityDTO);
        // The entity's own category comes from isResources, not from the PO.
        MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, isResources, "0");
    }

    @Override
    public void updateChildMetadataEntity(Long parentEntityId, String dataSchemaName, Integer isResources, String platCode) {
        // Child entities (of complex info items) are rows of the platform's entity table.
        for (MetadataEntityPO childEntity : this.selectMetadataEntitiesByParentId(parentEntityId, isResources, platCode)) {
            // Each child gets the parent's schema name so children and parent stay in the same
            // schema.
            childEntity.setDataSchemaName(dataSchemaName);
            // Children are written one at a time, so n children cost n updates after one full read
            // of the entity table.
            ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).updateMetadataEntity(childEntity);
        }
    }

    @Override
    public void insertMetadataEntity(MetadataEntityPO metadataEntity, Integer isResources, String platCode) {
        // Saved in the standard service under the entity's id, as updateMetadataEntity does.
        ResAndDataEntityDTO resAndDataEntityDTO = new ResAndDataEntityDTO();
        // Insert and update share one save call in the standard service, so the copy here matches
        // updateMetadataEntity.
        BeanUtils.copyProperties(metadataEntity, resAndDataEntityDTO);
        // The category passed to the save comes from isResources, as in updateMetadataEntity.
        MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, isResources, "0");
    }

    @Override
    public List<MetadataEntityPO> selectMetadataEntityByDirectoryId(Long direcotryId, Integer isResources, String platCode) {
        // The standard service keeps one (master) entity per directory: a list of it, or empty.
        List<MetadataEntityPO> metadataEntityList = new ArrayList<>();
        // The list is built from the single master lookup, so it holds at most one entity.
        MetadataEntityPO masterEntity = this.selectIsMasterMetadataEntityByDirectoryId(direcotryId, isResources, platCode);
        if (masterEntity != null) {
            metadataEntityList.add(masterEntity);
        }
        return metadataEntityList;
    }

    @Override
    public MetadataEntityPO selectIsMasterMetadataEntityByDirectoryId(Long direcotryId, Integer isResources, String platCode) {
        // Read from the standard service; null when the directory has no entity. The signature
        // carries no token, so "0" is sent, as elsewhere without one.
        return MetadataManager.selectIsMasterMetadataEntityByDirectoryId(direcotryId, isResources, platCode, "0");
    }

    @Override
    public Integer deleteMetadataEntityByEntityId(Long entityId, Integer isResources, String platCode) {
        // The standard service answers whether it deleted the entity: 1 row or 0.
        Boolean deleted = MetadataManager.deleteEntityById(entityId, isResources, platCode, "0");
        // Boolean.TRUE.equals treats a null answer as not deleted, so a missing reply returns 0
        // instead of throwing.
        return Boolean.TRUE.equals(deleted) ? 1 : 0;
    }

    @Override
    public List<MetadataEntityPO> getAllMetadataEntities(Integer dataCategory, Integer isResources, String platCode) {
        // The standard service has no such listing; the platform's entity table (both categories)
        // answers. A null dataCategory means all entities.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getAllMetadataEntities(dataCategory);
    }

    @Override
    public int selectMetadataEntityByDataSourceIdAndTableName(Long dataSourceId, String entityTableName, Long entityId, Integer isResources, String platCode) {
        // Other entities (all for a null entityId) on the same table of the data source, from the
        // platform's entity table.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectMetadataEntityByDataSourceIdAndTableName(dataSourceId, entityTableName, entityId);
    }

    @Override
    public List<MetadataEntityPO> selectMetadataEntitiesByParentId(Long parentEntityId, Integer isResources, String platCode) {
        // The entity DAO has no lookup by parent, so the platform's entities are filtered here.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getAllMetadataEntities(null).stream()
                .filter(entity -> Objects.equals(parentEntityId, entity.getParentEntityId())).collect(Collectors.toList());
    }

    @Override
    public int selectTotalMetadataEntityByDataSourceId(Long dataSourceId, Integer isResources, String platCode) {
        // The entity DAO has no count by data source, so the platform's entities are counted here.
        return (int) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getAllMetadataEntities(null).stream()
                .filter(entity -> Objects.equals(dataSourceId, entity.getDataSourceId())).count();
    }

    @Override
    public List<MetadataEntityPO> selectEntitysByDataSourceIdAndTableName(Long dataSourceId, String entityTableName, Integer isResources, String platCode) {
        // Reads the platform's entity table directly by data source and physical table name;
        // isResources is not consulted.
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectEntitysByDataSourceIdAndTableName(dataSourceId, entityTableName);
    }

    @Override
    public ResultEntity<GetEntityBaseInfoVO> getEntityBaseInfo(GetEntityBaseInfoDTO getEntityBaseInfoDTO, String platCode, String tokenId, Integer dataCategory) {
        // DATA_ENTITY is the default, so any category other than RES reads data-entity classes;
        // dataCategory must not be null because equals is called on it.
        String metadataCategory = MetadataCategory.DATA_ENTITY;
        if (dataCategory.equals(DataResourceCategory.DATA)) {
            metadataCategory = MetadataCategory.DATA_ENTITY;
        } else if (dataCategory.equals(DataResourceCategory.RES)) {
            metadataCategory = MetadataCategory.RES_ENTITY;
        }
        // The category's metadata classes label and order the groups built below; baseInfo and
        // each item's class are looked up in this list.
        ResultEntity<List<MetadataClasssVO>> result = standardClient.getMetadataClassInfo(metadataCategory, platCode, tokenId);
        List<MetadataClasssVO> metadataClasssVOS = result.getObj();
        MetadataEntityWithElementVO metadataEntityWithElementVO = null;
        // An entity id takes priority; without one the entity is found by its directory.
        if (getEntityBaseInfoDTO.getEntityId() != null) {
            // The version-change variant is used only when the flag is exactly TRUE; null or any
            // other value reads the plain entity with its elements.
            if (TRUE.equals(getEntityBaseInfoDTO.getIsShowVersionChange())) {
                metadataEntityWithElementVO = standardClient.getEntityWithVersionChangeByEntityId(getEntityBaseInfoDTO.getEntityId(), dataCategory, platCode, tokenId).getObj();
            } else {
                metadataEntityWithElementVO = standardClient.getEntityWithElementByEntityId(getEntityBaseInfoDTO.getEntityId(), dataCategory, platCode, tokenId).getObj();
            }
        } else {
            metadataEntityWithElementVO = standardClient.getEntityWithElementByDirectoryId(getEntityBaseInfoDTO.getDirectoryId(), dataCategory, platCode, tokenId).getObj();
        }
        // A missing entity ends the call with code -1 before any classes or versions are used.
        if (metadataEntityWithElementVO == null) {
            return ResultEntity.errorMessage(-1, "获取实体基本信息失败");
        }
        List<MetadataItemVO> metadataItemList = metadataEntityWithElementVO.getMetadata();
        if (!CollectionUtils.isEmpty(metadataItemList)) {
            // Keeps items that are shown, plus hidden items that are not system items. For example
            // isShow FALSE with isSystem TRUE is dropped, isShow TRUE is kept whatever isSystem
            // is, and a null isShow is dropped because it equals neither TRUE nor FALSE.
            metadataItemList = metadataItemList.stream().filter(item -> TRUE.equals(item.getIsShow()) || (FALSE.equals(item.getIsShow()) && FALSE.equals(item.getIsSystem()))).collect(Collectors.toList());
        }
        GetEntityBaseInfoVO getEntityBaseInfoVO = new GetEntityBaseInfoVO();
        // With no items left the VO keeps an empty class list and only the version name is added
        // below.
        if (!CollectionUtils.isEmpty(metadataItemList)) {
            // Maps class id to its group so each class gets one group; groups join the result in
            // the order their first item is seen.
            Map<Long, GetEntityBaseInfoVO.MetadataClassInfoVO> metadataClassInfoMap = new HashMap<>();
            // The class with code lzdc_sys_base_info receives the built-in create time, update
            // time and data count fields.
            MetadataClasssVO baseInfo = metadataClasssVOS.stream().filter(m -> m.getCode().equals("lzdc_sys_base_info")).findFirst().orElse(null);
            List<MetadataItemVO> sysThreeField = new ArrayList<>();
            for (MetadataItemVO metadataItemVO : metadataItemList) {
                // Built-in fields are moved to the base class and held back, so they can be
                // appended after the sorted items and only on non-Standard platforms.
                if (INNER_ELEMENT_NAMES.contains(metadataItemVO.getElementName())) {
                    metadataItemVO.setElementClass(baseInfo.getId());
                    sysThreeField.add(metadataItemVO);
                    continue;
                }
                // An existing group for this item's class is reused; otherwise a new one is built
                // from the class list.
                GetEntityBaseInfoVO.MetadataClassInfoVO metadataClassInfoVO = metadataClassInfoMap.get(metadataItemVO.getElementClass());
                if (metadataClassInfoVO == null) {
                    metadataClassInfoVO = new GetEntityBaseInfoVO.MetadataClassInfoVO();
                    // Items whose class id is not among the category's classes get no group and
                    // are left out of the result.
                    MetadataClasssVO metadataClasssVO = metadataClasssVOS.stream().filter(m -> m.getId().equals(metadataItemVO.getElementClass())).findFirst().orElse(null);
                    // 未匹配到元数据分类的项直接跳过
                    if (metadataClasssVO == null) {
                        continue;
                    }
                    metadataClassInfoVO.setClassId(String.valueOf(metadataClasssVO.getId()));
                    metadataClassInfoVO.setClassCode(metadataClasssVO.getCode());
                    metadataClassInfoVO.setClassName(metadataClasssVO.getName());
                    metadataClassInfoVO.setOrder(metadataClasssVO.getOrder());
                    // Registered under the class id so later items of the same class land in this
                    // group.
                    metadataClassInfoMap.put(metadataClasssVO.getId(), metadataClassInfoVO);
                    getEntityBaseInfoVO.getMetadataClassInfoList().add(metadataClassInfoVO);
                }
                // The group is re-sorted after every addition, so it stays ordered by
                // elementOrder. Items whose elementOrder is null are filtered out of it, so orders
                // 3, 1 and null end as [1, 3].
                metadataClassInfoVO.getMetadataItemList().add(metadataItemVO);
                metadataClassInfoVO.setMetadataItemList(metadataClassInfoVO.getMetadataItemList().stream()
                        .filter(metadata -> metadata.getElementOrder() != null)
                        .sorted(Comparator.comparing(MetadataItemVO::getElementOrder)).collect(Collectors.toList()));
            }
            getEntityBaseInfoVO.getMetadataClassInfoList().stream().sorted(Comparator.comparing(GetEntityBaseInfoVO.MetadataClassInfoVO::getOrder));
            // Looks for a group already built for the base class, which exists when some
            // non-built-in item belongs to it.
            GetEntityBaseInfoVO.MetadataClassInfoVO base = getEntityBaseInfoVO.getMetadataClassInfoList().stream()
                    .filter(f -> f.getClassCode().equals(baseInfo.getCode()))
                    .findFirst().orElse(null);
            //非标准平台,追加系统内置字段
            if (!"Standard".equals(platCode)) {
                // A base group is created only when built-in fields were held back and no other
                // item opened that class.
                if (base == null && !sysThreeField.isEmpty()) {
                    base = new GetEntityBaseInfoVO.MetadataClassInfoVO();
                    base.setClassId(String.valueOf(baseInfo.getId()));
                    base.setClassCode(baseInfo.getCode());
                    base.setClassName(baseInfo.getName());
                    base.setOrder(baseInfo.getOrder());
                    getEntityBaseInfoVO.getMetadataClassInfoList().add(base);
                }
                if (base != null) {
                    // Built-in fields are added after the re-sorting above, so they always end the
                    // base group in their original order.
                    base.getMetadataItemList().addAll(sysThreeField);
                }
            }
        }
        // Groups are put in class order here; this also runs when the list is empty.
        getEntityBaseInfoVO.setMetadataClassInfoList(getEntityBaseInfoVO.getMetadataClassInfoList().stream().sorted(Comparator.comparing(GetEntityBaseInfoVO.MetadataClassInfoVO::getOrder)).collect(Collectors.toList()));
        // The version filter is built with the loaded entity's id, so it also applies on the
        // directory-id path.
        QueryModelDTO queryModelDTO = getQueryModelDTOByEntityId(metadataEntityWithElementVO.getId());
        // Versions are asked for with the entity's id and state TRUE, built by
        // getQueryModelDTOByEntityId.
        ResultEntity<List<VersionContentVO>> dataFieldMetadataVersions = standardClient.getVersionContentVOList(queryModelDTO, platCode, tokenId);
        if (!CollectionUtils.isEmpty(dataFieldMetadataVersions.getObj())) {
            // The first version in the service's list supplies the name; with no versions the name
            // stays unset.
            getEntityBaseInfoVO.setVersionName(dataFieldMetadataVersions.getObj().get(0).getVersion());
        }
        // Success is returned even when no version was found.
        return ResultEntity.successMessage(getEntityBaseInfoVO);
    }

    /**
     * Builds a query of one filter group holding two equality fields: state equal to TRUE and
     * data_item_id equal to the entity id. The group's logic type is set to FALSE, and both fields
     * use the FUZZY_QUERY field type with the EQUIVALENT operation.
     */
    private QueryModelDTO getQueryModelDTOByEntityId(Long entityId) {
        QueryModelDTO queryModelDTO = new QueryModelDTO();
        FilterModelDTO filterModel = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModel = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldType = new FilterFieldDTO();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        filterFieldType.setOperationType(MetadataInfoValue.EQUIVALENT);
        filterFieldType.setFieldType(MetadataInfoValue.FUZZY_QUERY);
        filterFieldType.setFieldName("state");
        filterFieldType.setFieldValue(TRUE);
        filterFields.add(filterFieldType);
        FilterFieldDTO filterFieldEntityId = new FilterFieldDTO();
        filterFieldEntityId.setOperationType(MetadataInfoValue.EQUIVALENT);
        filterFieldEntityId.setFieldType(MetadataInfoValue.FUZZY_QUERY);
        filterFieldEntityId.setFieldName("data_item_id");
        filterFieldEntityId.setFieldValue(entityId);
        filterFields.add(filterFieldEntityId);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(FALSE);
        filterGroupModel.add(filterGroupModelDTO);
        filterModel.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModel);
        return queryModelDTO;
    }

    /**
     * Checks the entity's name and code, then saves the entity to the standard service and records
     * it locally, in that order. For resources it finally renames the directory's file table after
     * the saved entity.
     */
    @Override
    public ResultEntity<Boolean> saveEntityBaseInfo(SaveEntityBaseInfoDTO saveEntityBaseInfoDTO, String platCode,String tokenId, Integer dataCategory) {
        List<SaveMetadataItemElementDTO> metadataItemDTOList = saveEntityBaseInfoDTO.getItems();
        // An empty or null item list fails with -1 before any check or remote call.
        if (CollectionUtils.isEmpty(metadataItemDTOList)) {
            return ResultEntity.errorMessage(-1, "元数据参数为空");
        }
        Long directoryId = saveEntityBaseInfoDTO.getDirectoryId();
        Long entityId = saveEntityBaseInfoDTO.getEntityId();
        // Name and code come from the lzdc_sys_entity_name and lzdc_sys_entity_code items; either
        // is null when its item is missing.
        ResultEntity checkEntityNameAndEntityCode = this.checkEntityNameAndEntityCode(directoryId, dataCategory, platCode, this.getEntityName(metadataItemDTOList), saveEntityBaseInfoDTO.getSpecialDatabaseId(), this.getEntityCode(metadataItemDTOList));
        // Any non-zero check result is returned to the caller unchanged.
        if (!(checkEntityNameAndEntityCode.getCode()== 0)) {
            return checkEntityNameAndEntityCode;
        }
        // The request carries the category, all submitted items and the entity's directory, id and
        // business id.
        SaveMetadataValueEntityDTO param = new SaveMetadataValueEntityDTO();
        param.setDataCategory(dataCategory);
        param.setItems(saveEntityBaseInfoDTO.getItems());
        param.setEntity(new EntityDefaultPropertyDTO());
        param.getEntity().setDirectoryId(directoryId);
        param.getEntity().setId(entityId);
        param.getEntity().setBusinessId(saveEntityBaseInfoDTO.getBusinessId());
        ResultEntity<MetadataEntityWithElementVO> saveEntityResult = standardClient.saveEntity(param, platCode, tokenId);
        // A failed remote save returns its code and message, and nothing is written locally.
        if (saveEntityResult.getCode() != 0) {
            return ResultEntity.errorMessage(saveEntityResult.getCode(), saveEntityResult.getMsg());
        }
        SaveMetadataEntityDTO saveMetadataEntityDTO = new SaveMetadataEntityDTO();
        // The id comes from the save result, not from the request, so later steps use the id the
        // standard service holds.
        saveMetadataEntityDTO.setEntityId(saveEntityResult.getObj().getId());
        saveMetadataEntityDTO.setDirectoryId(directoryId);
        saveMetadataEntityDTO.setTokenId(tokenId);
        saveMetadataEntityDTO.setPlatCode(platCode);
        saveMetadataEntityDTO.setTableIsSync(saveEntityBaseInfoDTO.getTableIsSync());
        // Declared fields of the local DTO are the targets for the expand items handled in the
        // loop.
        Field[] fields = saveMetadataEntityDTO.getClass().getDeclaredFields();
        for (SaveMetadataItemElementDTO item : metadataItemDTOList) {
            // A non-empty lzdc_sys_database value is parsed with Long.valueOf outside the try
            // block, so a non-numeric value throws from this method.
            if ("lzdc_sys_database".equals(item.getElementName()) && !StringUtils.isEmpty(item.getElementValue())) {
                saveMetadataEntityDTO.setDataSourceId(Long.valueOf(item.getElementValue()));
            }
            if ("lzdc_sys_physical_table_name".equals(item.getElementName()) && !StringUtils.isEmpty(item.getElementValue())) {
                saveMetadataEntityDTO.setEntityTableName(item.getElementValue());
            }
            // Each item must have an element name here, because contains is called on it, unlike
            // the null-safe checks above.
            if (item.getElementName().contains("lzdc_sys_expand")) {
                try {
                    // Matches a field whose name, prefixed with lzdc_sys_, equals the element name
                    // ignoring case; a field named expand1 would take the value of
                    // lzdc_sys_expand1.
                    Field curField = Arrays.stream(fields).filter(f -> item.getElementName().equalsIgnoreCase("lzdc_sys_" + f.getName())).findFirst().orElse(null);
                    if (curField != null) {
                        curField.setAccessible(true);
                        // The value is set as a String; a field of another type throws, the
                        // exception is logged below and the loop moves to the next item.
                        curField.set(saveMetadataEntityDTO, item.getElementValue());
                    }
                } catch (Exception ex) {
                    CommonLogHelper.consoleError("反射解析系统内置元数据数据失败", ExceptionUtil.getStackTraceMsg(ex), ServerClientType.RESOURCE);
                }
            }
        }
        ResultEntity<Boolean>  resultEntity = null;
        // Resources and data entities are recorded in different local stores.
        if (DataResourceCategory.RES.equals(dataCategory)) {
            resultEntity = iResAndDataResource.saveMetadataEntityForResources(saveMetadataEntityDTO, platCode);
        } else {
            resultEntity = iResAndDataResource.saveMetadataEntityForMetadata(saveMetadataEntityDTO, platCode);
        }
        // By this point the standard service already holds the entity; this return does not undo
        // that save.
        if (resultEntity.getCode() != 0) {
            return ResultEntity.errorMessage(resultEntity.getCode(), resultEntity.getMsg());
        }

        //更新资源库的文件表信息
        if (DataResourceCategory.RES.equals(dataCategory)) {
            // The directory's file table and the saved entity are both read back before anything
            // is renamed.
            ResFileInfoTablePO updateFileInfoTablePO = ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).selectFileInfoTableByDirectotyId(saveMetadataEntityDTO.getDirectoryId());
            ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(saveMetadataEntityDTO.getEntityId(), dataCategory, platCode, tokenId);
            //主表，文件表均不为空
            if (!ObjectUtils.isEmpty(updateFileInfoTablePO) && !ObjectUtils.isEmpty(resAndDataEntityDTO)) {
                // The user and organisation are recorded only when the token resolves to a user.
                UserInfoDTO infoByTokenId = TokenUtil.getUserInfoByTokenId(tokenId);
                if (!ObjectUtils.isEmpty(infoByTokenId)) {
                    updateFileInfoTablePO.setUserIdRecord(infoByTokenId.getUserId());
                    updateFileInfoTablePO.setOrgIdRecord(infoByTokenId.getOrganizationId());
                }
                // Name, table name and code all get the suffix, so the file table follows the
                // entity after a rename.
                updateFileInfoTablePO.setFileTableCnName(resAndDataEntityDTO.getEntityName() + FILE_SUFFIX);
                updateFileInfoTablePO.setFileTableName(resAndDataEntityDTO.getEntityTableName() + FILE_SUFFIX);
                updateFileInfoTablePO.setFileTableCode(resAndDataEntityDTO.getEntityCode() + FILE_SUFFIX);
                // The data source id comes from the lzdc_sys_database item and is null when that
                // item was absent or empty.
                updateFileInfoTablePO.setDataSourceId(saveMetadataEntityDTO.getDataSourceId());
                updateFileInfoTablePO.setUpdateTime(new Date());
                ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).updateFileInfoTableSelective(updateFileInfoTablePO);
            }
        }
        // Returns the local save's result, whether or not the file table was updated.
        return resultEntity;
    }

    private String getEntityName(List<SaveMetadataItemElementDTO> metadataItemDTOList) {
        // Takes the first item with this element name; returns null when there is none, and the
        // value itself may be null or empty.
        SaveMetadataItemElementDTO saveMetadataItemElementDTO = metadataItemDTOList.stream().filter(s -> "lzdc_sys_entity_name".equals(s.getElementName())).findFirst().orElse(null);
        if (saveMetadataItemElementDTO != null) {
            return saveMetadataItemElementDTO.getElementValue();
        }
        return null;
    }

    private String getEntityCode(List<SaveMetadataItemElementDTO> metadataItemDTOList) {
        // Same lookup as getEntityName for the lzdc_sys_entity_code item.
        SaveMetadataItemElementDTO saveMetadataItemElementDTO = metadataItemDTOList.stream().filter(s -> "lzdc_sys_entity_code".equals(s.getElementName())).findFirst().orElse(null);
        if (saveMetadataItemElementDTO != null) {
            return saveMetadataItemElementDTO.getElementValue();
        }
        return null;
    }

    /**
     * Builds an error-level log record with log type 0 and the module code from HeaderInterceptor,
     * then publishes it to DC.Standard.log through RabbitMQUtil.
     */
    public void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * The entity is checked as a directory of type ITEM_INFO, with the entity name in the
     * directory name.
     */
    private ResultEntity checkEntityNameAndEntityCode(Long directoryId, Integer dataCategory, String platCode, String directoryName, Long specialDatabaseId, String entityCode) {
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        metadataDirectoryDTO.setDirectoryId(directoryId);
        metadataDirectoryDTO.setDirectoryType(MetadataDirectoryType.ITEM_INFO);
        metadataDirectoryDTO.setDataResourceCategory(dataCategory);
        metadataDirectoryDTO.setDirectoryName(directoryName);
        metadataDirectoryDTO.setSpecialDatabaseId(specialDatabaseId);
        metadataDirectoryDTO.setPlatCode(platCode);

        // The answer is unboxed, so the data resource manager must return a non-null obj.
        Boolean isExist = ServiceUtil.getDataResourceManager(platCode, IDataResource.class).checkExistsDirectory(metadataDirectoryDTO).getObj();
        // A false answer from checkExistsDirectory gives the name-exists error, and the code is
        // not checked.
        if (!isExist) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getMessage());
        }
        // The same DTO is reused for the code check, now with the entity code added.
        metadataDirectoryDTO.setDirectoryCode(entityCode);
        Boolean codeIsExist = ServiceUtil.getDataResourceManager(platCode, IDataResource.class).checkExistsDirectoryCode(metadataDirectoryDTO);
        // A true answer gives the code-exists error.
        if (codeIsExist) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_CODE_ALREADY_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_CODE_ALREADY_EXISTS.getMessage());
        }
        return ResultEntity.successMessage(null);
    }

    @Override
    public ResultEntity<Boolean> updateEntityBaseInfoQuoteTag(UpdateTagMsg updateTagMsg, String platCode, String tokenId) {
        // A null or empty tag list writes nothing and still reports success.
        List<TagDTO> tagDTOList = updateTagMsg.getTagDTOList();
        if (!ObjectUtils.isEmpty(tagDTOList)) {
            for (TagDTO tagDTO : tagDTOList) {
                // Each tag's object id is loaded as a resource entity in the tag's own platform;
                // the entity must exist, since its setters are called next.
                ResAndDataEntityDTO metadataEntity = MetadataManager.selectEntityByEntityId(tagDTO.getObjId(), DataResourceCategory.RES, tagDTO.getPlatCodeEn(), tokenId);
                // A delete flag of 1 clears the entity's tag; any other value sets the new tag
                // name and id.
                if (updateTagMsg.getIsDeleteTag() == 1) {
                    metadataEntity.setEntityResTag(null);
                } else {
                    metadataEntity.setUpdateTagName(updateTagMsg.getTagName());
                    metadataEntity.setTagId(updateTagMsg.getTagId());
                }
                // Each entity is saved back in its tag's platform, one call per tag.
                MetadataManager.saveCommonMetadataEntity(metadataEntity, tagDTO.getPlatCodeEn(), DataResourceCategory.RES, tokenId);
            }
        }
        // Success is returned once every tag has been handled; no per-tag result is collected.
        return ResultEntity.successMessage(true);
    }
}
