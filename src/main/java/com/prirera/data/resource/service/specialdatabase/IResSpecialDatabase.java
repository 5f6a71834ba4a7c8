package com.prirera.data.resource.service.specialdatabase;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO;
import com.prirera.data.resource.entity.dto.specialdatabase.ResSpecialDatabaseDTO;
import com.prirera.data.resource.entity.dto.specialdatabase.SpecialDataBaseGetListBody;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * 专题数据库服务接口
 **/
public interface IResSpecialDatabase {

    /**
     * 添加专数
     * @param resSpecialDatabaseDTO 创建专数DTO
     * @param userInfoDTO 用户所在机构部门等信息
     * @return 返回专数信息
     */
    ResultEntity addResSpecialDatabase(ResSpecialDatabaseDTO resSpecialDatabaseDTO, UserInfoDTO userInfoDTO);

    /**
     * 根据id删除专数
     * @param entityId 专数id
     */
    ResultEntity deleteResSpecialDatabaseByPrimaryKey(long entityId);

    /**
     * 修改专数
     * @param resSpecialDatabaseDTO 创建专数DTO
     * @return 返回修改专数信息
     */
    ResultEntity updateResSpecialDatabase(ResSpecialDatabaseDTO resSpecialDatabaseDTO, UserInfoDTO userInfoDTO);

    /**
     * 获取专数
     * @param getListBody 查询条件
     */
    ResultEntity getResSpecialDatabase(SpecialDataBaseGetListBody getListBody, UserInfoDTO userInfoDTO);

    /**
     * 按数据权限过滤查询
     * @param params 参数
     * @return 权限过滤结果
     */
    ResultEntity getResSpecialDatabaseAuthData(Map<String, Map<String, String>> params);

    /**
     * 根据id查询专数信息
     * @param id id
     * @return 返回专数详情VO
     */
    ResultEntity<ResSpecialDatabasePurenessVO> getSpecialDatabaseById(String id, UserInfoDTO userInfo);

    /**
     * The id is passed as a String here, while deletion takes a long entity id. The result is an
     * untyped ResultEntity, so callers must cast its payload.
     */
    ResultEntity getResourceClassById(String id, UserInfoDTO userInfoDTO);

    /**
     * 根据专数id查询专数（专数对象）信息
     * @param entityIds 专数id集合
     * @return 所有专数id对应的专数集合
     */
    ResultEntity<Map<Long, ResSpecialDatabasePurenessVO>> getResSpecialDatabaseByEntityIds(List<String> entityIds, String userId, String deptId);

    /**
     * 获取所有专数
     * @return 所有专数的集合
     */
    ResultEntity<List<ResSpecialDatabasePurenessVO>> getResSpecialDatabaseAll();

    /**
     * Unlike the other methods, this one gets the caller as a raw token string rather than a
     * resolved UserInfoDTO. It returns an untyped ResultEntity, so callers must know the payload
     * type themselves.
     */
    ResultEntity getDirectoryTreeDataForGIS(String token, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);
}
