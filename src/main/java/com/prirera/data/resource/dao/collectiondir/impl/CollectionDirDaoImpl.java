package com.prirera.data.resource.dao.collectiondir.impl;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPropertyConfigPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPropertyPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryScenePO;
import com.prirera.data.resource.entity.po.collectiondir.ResPublishDirectoryPO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectorySceneVO;
import com.prirera.dcbase.database.SessionFactoryManager;
import com.prirera.framework.entity.entity.ResultEntity;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collection directories on the Collection platform database: directory property configs, scenes, directory nodes,
 * their property values and the published directory tree. The SQL is in mapper/collectiondir/CollectionDirDaoImpl.xml
 * (namespace = this class); a null argument where callers pass null means "no filter" unless said otherwise.
 */
@Repository
public class CollectionDirDaoImpl {

    private static final String NAMESPACE = CollectionDirDaoImpl.class.getName() + ".";

    private static final String DB_TYPE = "mysql";

    @Autowired
    private IQuery query;

    private SqlSessionTemplate sqlSession;

    private synchronized SqlSessionTemplate sqlSession() {
        if (sqlSession == null) {
            sqlSession = new SqlSessionTemplate(SessionFactoryManager.getSessionFactory("Collection"));
        }
        return sqlSession;
    }

    // ---------- property configs ----------

    public List<ResDirectoryPropertyConfigPO> selectResDirectoryPropertyConfigQuery(DCQueryModelDTO queryModelDTO) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryPropertyConfigQuery",
                params("query", queryText(queryModelDTO, "property_order")));
    }

    public List<ResDirectoryPropertyConfigPO> selectResDirectoryPropertyConfigByQuery(Long specialDatabaseId, String propertyCode,
                                                                                      Long propertyId, Integer dataCategory) {
        Map<String, Object> params = params("specialDatabaseId", specialDatabaseId, "propertyCode", propertyCode);
        params.put("propertyId", propertyId);
        params.put("dataCategory", dataCategory);
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryPropertyConfigByQuery", params);
    }

    public ResDirectoryPropertyConfigPO selectResDirectoryPropertyConfig(Long propertyId) {
        return sqlSession().selectOne(NAMESPACE + "selectResDirectoryPropertyConfig", propertyId);
    }

    /**
     * The config of the data category with the highest order, or null.
     */
    public ResDirectoryPropertyConfigPO selectMaxOrderResDirectoryPropertyConfig(Integer dataCategory) {
        return sqlSession().selectOne(NAMESPACE + "selectMaxOrderResDirectoryPropertyConfig", params("dataCategory", dataCategory));
    }

    public int insertResDirectoryPropertyConfig(ResDirectoryPropertyConfigPO config) {
        return sqlSession().insert(NAMESPACE + "insertResDirectoryPropertyConfig", config);
    }

    /**
     * Updates the non-null properties.
     */
    public int updateResDirectoryPropertyConfig(ResDirectoryPropertyConfigPO config) {
        return sqlSession().update(NAMESPACE + "updateResDirectoryPropertyConfig", config);
    }

    /**
     * Sets the column named by selection (e.g. is_required) to selectionValue in the configs of the comma-separated
     * ids ("3,5").
     */
    public int updateBatchResDirectoryPropertyConfig(String ids, Integer selectionValue, String selection) {
        List<Long> idList = Arrays.stream(ids.split(",")).map(String::trim).map(Long::valueOf).collect(Collectors.toList());
        Map<String, Object> params = params("ids", idList, "selectionValue", selectionValue);
        params.put("selection", "`" + selection.replace("`", "``") + "`");
        return sqlSession().update(NAMESPACE + "updateBatchResDirectoryPropertyConfig", params);
    }

    public int deleteResDirectoryPropertyConfig(Long propertyId) {
        return sqlSession().delete(NAMESPACE + "deleteResDirectoryPropertyConfig", propertyId);
    }

    public List<ResDirectoryPropertyConfigPO> getResDirectoryPropertyConfigsByCondition(String where) {
        return sqlSession().selectList(NAMESPACE + "getResDirectoryPropertyConfigsByCondition", params("where", where));
    }

    /**
     * The directories that use the property (hold a live value row of it).
     */
    public List<ResDirectoryPO> selectResDirectoryByPropertyId(Long propertyId) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryByPropertyId", propertyId);
    }

    // ---------- scenes ----------

    public List<ResDirectorySceneVO> selectResDirectorySceneQuery(DCQueryModelDTO queryModelDTO) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectorySceneQuery",
                params("query", queryText(queryModelDTO, "scene_order")));
    }

    public ResDirectoryScenePO selectResDirectoryScene(Long sceneId) {
        return sqlSession().selectOne(NAMESPACE + "selectResDirectoryScene", sceneId);
    }

    /**
     * The scene of the data category with the highest order, or null.
     */
    public ResDirectoryScenePO selectMaxOrderResDirectoryScene(Integer dataCategory) {
        return sqlSession().selectOne(NAMESPACE + "selectMaxOrderResDirectoryScene", params("dataCategory", dataCategory));
    }

    public int insertResDirectoryScene(ResDirectoryScenePO scene) {
        return sqlSession().insert(NAMESPACE + "insertResDirectoryScene", scene);
    }

    /**
     * Updates the non-null properties.
     */
    public int updateResDirectoryScene(ResDirectoryScenePO scene) {
        return sqlSession().update(NAMESPACE + "updateResDirectoryScene", scene);
    }

    /**
     * The number of scenes with the code in the special database and data category.
     */
    public int checkExistsApplyDirectorySceneCode(String sceneCode, Long specialDatabaseId, Integer dataCategory) {
        Map<String, Object> params = params("sceneCode", sceneCode, "specialDatabaseId", specialDatabaseId);
        params.put("dataCategory", dataCategory);
        return sqlSession().<Integer>selectOne(NAMESPACE + "checkExistsApplyDirectorySceneCode", params);
    }

    public int deleteResDirectorySceneByIds(List<Long> ids) {
        return sqlSession().delete(NAMESPACE + "deleteResDirectorySceneByIds", params("ids", ids));
    }

    public List<ResDirectoryScenePO> getResDirectoryScenesByCondition(String where) {
        return sqlSession().selectList(NAMESPACE + "getResDirectoryScenesByCondition", params("where", where));
    }

    public int publishResDirectorySceneById(Long sceneId) {
        return sqlSession().update(NAMESPACE + "publishResDirectorySceneById", sceneId);
    }

    // ---------- directories ----------

    public List<ResDirectoryPO> selectResDirectoryList(DCQueryModelDTO queryModelDTO) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryList",
                params("query", queryText(queryModelDTO, "directory_order")));
    }

    public List<ResDirectoryPO> selectResDirectoryListBySceneId(Long sceneId) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryListBySceneId", sceneId);
    }

    public List<ResDirectoryPO> selectDynamicResDirectoryListBySceneId(Long sceneId) {
        return sqlSession().selectList(NAMESPACE + "selectDynamicResDirectoryListBySceneId", sceneId);
    }

    /**
     * The children of the directory (the top level for null), within the scene when it is not null.
     */
    public List<ResDirectoryPO> selectChildResDirectoryListByDirectoryId(Long directoryId, Long sceneId) {
        return sqlSession().selectList(NAMESPACE + "selectChildResDirectoryListByDirectoryId",
                params("directoryId", directoryId, "sceneId", sceneId));
    }

    /**
     * Every directory below the directory (the whole tree of the scene for null), flat, without the directory itself.
     */
    public List<ResDirectoryPO> selectResDirectoryListRecursive(Long sceneId, Long directoryId) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryListRecursive",
                params("sceneId", sceneId, "directoryId", directoryId));
    }

    public ResDirectoryPO selectResDirectory(Long directoryId) {
        return sqlSession().selectOne(NAMESPACE + "selectResDirectory", directoryId);
    }

    /**
     * The child of the parent (the top level for null) in the scene with the highest order, or null.
     */
    public ResDirectoryPO selectMaxResDirectory(Long parentDirectoryId, Long sceneId) {
        return sqlSession().selectOne(NAMESPACE + "selectMaxResDirectory",
                params("parentDirectoryId", parentDirectoryId, "sceneId", sceneId));
    }

    public int insertResDirectory(ResDirectoryPO directory) {
        return sqlSession().insert(NAMESPACE + "insertResDirectory", directory);
    }

    /**
     * Updates the non-null properties.
     */
    public int updateResDirectorySelective(ResDirectoryPO directory) {
        return sqlSession().update(NAMESPACE + "updateResDirectorySelective", directory);
    }

    public int deleteResDirectory(Long directoryId) {
        return sqlSession().delete(NAMESPACE + "deleteResDirectory", directoryId);
    }

    /**
     * Moves the directory to position directoryOrder (1 = first; past the end = last) among the directories of its
     * parent in its scene and numbers them 1..n. A move to another parent or scene is refused (false), as is a
     * directory that does not exist.
     */
    public boolean changeResDirectoryPosition(ResDirectoryPO change) {
        ResDirectoryPO directory = selectResDirectory(change.getDirectoryId());
        if (directory == null
                || (change.getParentDirectoryId() != null && !change.getParentDirectoryId().equals(directory.getParentDirectoryId()))
                || (change.getSceneId() != null && !change.getSceneId().equals(directory.getSceneId()))) {
            return false;
        }
        List<ResDirectoryPO> siblings = sqlSession().selectList(NAMESPACE + "selectSiblingResDirectories",
                params("parentDirectoryId", directory.getParentDirectoryId(), "sceneId", directory.getSceneId()));
        siblings.removeIf(sibling -> sibling.getDirectoryId().equals(directory.getDirectoryId()));
        int position = Math.min(Math.max(change.getDirectoryOrder(), 1), siblings.size() + 1);
        siblings.add(position - 1, directory);
        for (int i = 0; i < siblings.size(); i++) {
            ResDirectoryPO sibling = siblings.get(i);
            if (!Integer.valueOf(i + 1).equals(sibling.getDirectoryOrder())) {
                sqlSession().update(NAMESPACE + "updateResDirectoryOrder",
                        params("directoryId", sibling.getDirectoryId(), "directoryOrder", i + 1));
            }
        }
        return true;
    }

    // ---------- property values ----------

    /**
     * The live property rows of the directory.
     */
    public List<ResDirectoryPropertyPO> selectResDirectoryPropertyListByDirectoryId(Long directoryId) {
        return sqlSession().selectList(NAMESPACE + "selectResDirectoryPropertyListByDirectoryId", directoryId);
    }

    /**
     * The number of rows, deleted ones included, with that directory, property and published directory.
     */
    public int selectCountResDirectoryProperty(Long directoryId, Long propertyId, Long publishDirectoryId) {
        Map<String, Object> params = params("directoryId", directoryId, "propertyId", propertyId);
        params.put("publishDirectoryId", publishDirectoryId);
        return sqlSession().<Integer>selectOne(NAMESPACE + "selectCountResDirectoryProperty", params);
    }

    /**
     * The row of the property in the directory, deleted ones included (a live one first), or null.
     */
    public ResDirectoryPropertyPO selectResDirectoryByPropertyAndDirectoyId(Long propertyId, Long directoryId) {
        return sqlSession().selectOne(NAMESPACE + "selectResDirectoryByPropertyAndDirectoyId",
                params("propertyId", propertyId, "directoryId", directoryId));
    }

    public int insertResDirectoryProperty(ResDirectoryPropertyPO property) {
        return sqlSession().insert(NAMESPACE + "insertResDirectoryProperty", property);
    }

    /**
     * Updates the non-null values of the row with the same directory, property and published directory.
     */
    public int updateResDirectoryProperty(ResDirectoryPropertyPO property) {
        return sqlSession().update(NAMESPACE + "updateResDirectoryProperty", property);
    }

    /**
     * Marks the property rows of the directory deleted; a null property or published directory means any.
     */
    public int deleteResDirectoryProperty(Long directoryId, Long propertyId, Long publishDirectoryId) {
        Map<String, Object> params = params("directoryId", directoryId, "propertyId", propertyId);
        params.put("publishDirectoryId", publishDirectoryId);
        return sqlSession().update(NAMESPACE + "deleteResDirectoryProperty", params);
    }

    // ---------- published directories ----------

    public ResPublishDirectoryPO selectResPublishDirectory(Long publishDirectoryId) {
        return sqlSession().selectOne(NAMESPACE + "selectResPublishDirectory", publishDirectoryId);
    }

    public List<ResPublishDirectoryPO> selectResPublishDirectoryBySceneId(Long sceneId) {
        return sqlSession().selectList(NAMESPACE + "selectResPublishDirectoryBySceneId", sceneId);
    }

    public List<ResPublishDirectoryPO> selectManualResPublishDirectories() {
        return sqlSession().selectList(NAMESPACE + "selectManualResPublishDirectories");
    }

    /**
     * The children of the published entry (the top level for null), within the scene when it is not null.
     */
    public List<ResPublishDirectoryPO> selectChildResPublishDirectory(Long sceneId, Long publishParentDirectoryId) {
        return sqlSession().selectList(NAMESPACE + "selectChildResPublishDirectory",
                params("sceneId", sceneId, "publishParentDirectoryId", publishParentDirectoryId));
    }

    /**
     * Every published entry below the entry (the whole tree of the scene for null), flat, without the entry itself.
     */
    public List<ResPublishDirectoryPO> selectResPublishDirectoryListRecursive(Long sceneId, Long publishDirectoryId) {
        return sqlSession().selectList(NAMESPACE + "selectResPublishDirectoryListRecursive",
                params("sceneId", sceneId, "publishDirectoryId", publishDirectoryId));
    }

    /**
     * Inserts the entry, or updates the row of its publish directory id.
     */
    public int insertOrUpdate(ResPublishDirectoryPO publishDirectory) {
        return sqlSession().insert(NAMESPACE + "insertOrUpdate", publishDirectory);
    }

    public int deleteResPublishDirectory(Long publishDirectoryId) {
        return sqlSession().delete(NAMESPACE + "deleteResPublishDirectory", publishDirectoryId);
    }

    public int deleteResPublishDirectoryBySceneId(Long sceneId) {
        return sqlSession().delete(NAMESPACE + "deleteResPublishDirectoryBySceneId", sceneId);
    }

    /**
     * The filter, order and paging text of the grid query (MariaDB, column names), after " and " when it has
     * conditions; sorted by defaultOrder when the model has no sort.
     */
    private String queryText(DCQueryModelDTO queryModelDTO, String defaultOrder) {
        QueryModelDTO queryModel = new QueryModelDTO();
        BeanUtils.copyProperties(queryModelDTO, queryModel);
        if (queryModel.getSortModels() == null || queryModel.getSortModels().isEmpty()) {
            SortModelDTO sortModel = new SortModelDTO();
            sortModel.setFieldName(defaultOrder);
            sortModel.setSortType(1);
            queryModel.setSortModels(Collections.singletonList(sortModel));
        }
        ResultEntity<String> text = query.getWhereSqlStr(queryModel, DB_TYPE, true, true);
        if (!Integer.valueOf(0).equals(text.getCode())) {
            throw new IllegalArgumentException(text.getMsg());
        }
        return (queryModel.getFilterModel() != null ? " and " : " ") + text.getObj();
    }

    private static Map<String, Object> params(String name, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(name, value);
        return params;
    }

    private static Map<String, Object> params(String name1, Object value1, String name2, Object value2) {
        Map<String, Object> params = params(name1, value1);
        params.put(name2, value2);
        return params;
    }
}
