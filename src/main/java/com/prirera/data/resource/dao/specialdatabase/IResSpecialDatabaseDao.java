package com.prirera.data.resource.dao.specialdatabase;

import com.prirera.data.resource.entity.po.specialdatabase.ResDirectoryPO;
import com.prirera.data.resource.entity.po.specialdatabase.ResSpecialDatabasePO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseAuthVO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Special databases (dc_res_special_database) and the resource directories that belong to them (dc_res_directory).
 * SQL in mapper/specialdatabase/IResSpecialDatabaseDao.xml. A special database is deleted by is_delete = 1; the lists
 * leave such rows out, the lookups by id do not.
 */
public interface IResSpecialDatabaseDao {

    /**
     * Live special databases whose name contains the PO's name (all for a null name), by order.
     */
    List<ResSpecialDatabasePO> selectResSpecialDatabaseAll(ResSpecialDatabasePO specialDatabase);

    /**
     * As selectResSpecialDatabaseAll, of the PO's user (userIdRecord) and organization (orgIdRecord).
     */
    List<ResSpecialDatabasePO> selectResSpecialDatabaseAllByUserAndOrg(ResSpecialDatabasePO specialDatabase);

    /**
     * As selectResSpecialDatabaseAll, of the PO's organization (orgIdRecord).
     */
    List<ResSpecialDatabasePO> selectResSpecialDatabaseAllByOrg(ResSpecialDatabasePO specialDatabase);

    /**
     * Live special databases with exactly the PO's name, other than the PO's own id when it has one.
     */
    List<ResSpecialDatabasePO> selectResSpecialDatabaseAllNoLike(ResSpecialDatabasePO specialDatabase);

    List<ResSpecialDatabasePO> selectResSpecialDatabaseAllByUserAndOrgNoLike(ResSpecialDatabasePO specialDatabase);

    List<ResSpecialDatabasePO> selectResSpecialDatabaseAllByOrgNoLike(ResSpecialDatabasePO specialDatabase);

    /**
     * The highest order, 0 when there is none.
     */
    int getOrderMax();

    int insert(ResSpecialDatabasePO specialDatabase);

    ResSpecialDatabasePO selectByPrimaryKey(Long specialDatabaseId);

    /**
     * Updates the non-null properties.
     */
    int updateByPrimaryKeySelective(ResSpecialDatabasePO specialDatabase);

    ResSpecialDatabasePO selectResourceClassById(String specialDatabaseId);

    /**
     * The nodes under the root of the data authorization tree: one per live special database (id, name, parent_id =
     * the root "100000000000000000005", is_match_query 1, type 1). The query keys are not used.
     */
    List<ResSpecialDatabaseAuthVO> getResSpecialDatabaseAuthData(Map<String, String> query);

    List<ResDirectoryPO> selectDirectoryBySpecialDatabaseId(Long specialDatabaseId);

    ResDirectoryPO selectResDirectoryById(String directoryId);

    /**
     * The children of the directory (the top level for null) in the special database.
     */
    List<ResDirectoryPO> selectResDirectoryByParentId(@Param("directoryId") Long directoryId,
                                                      @Param("specialDatabaseId") Long specialDatabaseId);

    /**
     * The directories of the special database below the directory (all for null) of the kind asked for: folders
     * (type 0) always, others only of directoryType and, with a target list, only the listed ones. With a name (a
     * LIKE pattern body, its wildcards escaped) the rows whose name contains it, with their ancestors in that tree.
     */
    List<ResDirectoryPO> selectAllDirectoryByDirectoryId(@Param("directoryId") Long directoryId,
                                                         @Param("directoryType") Integer directoryType,
                                                         @Param("directoryName") String directoryName,
                                                         @Param("targetDirectoryIdList") List<Long> targetDirectoryIdList,
                                                         @Param("specialDatabaseId") Long specialDatabaseId);
}
