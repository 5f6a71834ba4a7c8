/*
 * Declares the resource-data operations (batch and single save-or-update, delete, list query and
 * single-record query), each taking the platform code and token that the implementation passes on
 * to entity metadata lookup.
 */
package com.prirera.data.resource.service.resdata;

import com.prirera.data.center.entity.dto.resdata.ResDataDTO;
import com.prirera.data.center.entity.vo.resource.resdata.ResDataVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface IResDataService {


    /**
     * 保存或者更新资源数据
     */
    ResultEntity<Boolean> saveOrUpdateResData(List<ResDataDTO> resDataDTOList,String platCode,String token);

    /**
     * Single-record form of the save: it returns a plain Boolean instead of a ResultEntity, and
     * the list form above calls it once per element.
     */
    Boolean saveOrUpdateResData(ResDataDTO resDataDTO,String platCode,String token);

    /**
     * 根据id删除资源数据
     */
    ResultEntity<Boolean> deleteResDataById(ResDataDTO resDataDTO,String platCode,String token);

    /**
     * 根据条件查询实体数据
     */
    ResultEntity<List<ResDataDTO>> getResDataCondition(ResDataDTO resDataDTO,String platCode,String token);

    /**
     * 根据查询条件查询单个实体数据
     */
    ResultEntity<ResDataVO> getResDataSingleRecordByQuery(ResDataDTO resDataDTO,String platCode,String token);
}
