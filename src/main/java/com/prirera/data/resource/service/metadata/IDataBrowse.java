package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.res.ResFileDTO;
import com.prirera.data.center.entity.dto.resource.file.GetFileDataDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.FileDataQueryDTO;
import com.prirera.data.center.entity.dto.standard.metadata.GetSysElementValueDTO;
import com.prirera.data.center.entity.vo.standard.metadata.GetSysElementValueVO;
import com.prirera.dcbase.resfile.ResFileDocument;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * 数据浏览接口类
 */
public interface IDataBrowse {

    /**
     * 获取指定资源数据
     * @param resourceId
     * @return
     */
    Object selectOne(int resourceId);

    /**
     * Takes the same int resource id as selectOne and returns an untyped Object, so callers must
     * cast the result.
     */
    Object selectInfo(int resourceId);

    /**
     * 目录项浏览-数据浏览
     *
     * @param dataBrowseQueryDTO
     * @param isGeneratePage
     * @return {@link ResultEntity<Map<String, Object>>}
     */
    ResultEntity<Map<String, Object>> getDataBrowseByDirectoryId(DataBrowseQueryDTO dataBrowseQueryDTO, boolean isGeneratePage, String userId, String tableName);

    /**
     * 目录项浏览-数据浏览
     *
     * @param dataBrowseQueryDTO
     * @param isGeneratePage
     * @param pageSize
     * @return {@link ResultEntity<Map<String, Object>>}
     */
    ResultEntity<Map<String, Object>> getDataBrowseByDirectoryId(DataBrowseQueryDTO dataBrowseQueryDTO, boolean isGeneratePage, String userId, Integer pageSize, String sortField,Boolean isDesc);

    /**
     * 文件浏览-实例数据
     *
     * @param fileDataQueryDTO
     * @param tableName
     * @param keyValue
     * @return #{@link ResultEntity < Map<String, Object> >}
     */
    ResultEntity<Map<String, Object>> getFileDataListByPrimaryKey(FileDataQueryDTO fileDataQueryDTO, String tableName, String keyValue);

    /**
     * 文件浏览-实例数据
     *
     * @param fileDataQueryDTO
     * @param tableName
     * @param pageNum
     * @param keyValue
     * @return #{@link ResultEntity < Map<String, Object> >}
     */
    ResultEntity<Map<String, Object>> getFileDataListByPrimaryKey(FileDataQueryDTO fileDataQueryDTO, String tableName, Integer pageNum , String keyValue);

    /**
     * <p>获取资源文件目录树</p>
     *
     * @param directoryId
     * @param excelFileId
     * @param resFileCollTableId
     * @param userId
     * @param tableName
     * @param order
     * @return
     */
    ResultEntity getResourceFileTree(Long directoryId, Long excelFileId, Long resFileCollTableId, String userId, String tableName, String order);

    /**
     * 获取系统因子值
     *
     * @param getSysElementValueDTO 因子名+表名+主键+主键值
     * @return 因子值以List形式返回
     */
    ResultEntity<GetSysElementValueVO> getSysElementValue(GetSysElementValueDTO getSysElementValueDTO, String tableName);


    /**
     * 添加元数据文件
     *
     * @param resFileDocument
     * @return
     */
    ResultEntity<Boolean> insertResFileMongo(ResFileDocument resFileDocument, String sysCharIds, String tableName);

    /**
     * mongodb删除方法
     *
     * @param ids
     * @return
     */
    ResultEntity<Boolean> deleteBySysFileId(List<String> ids, Long Id, String userId, String tableName);


    /**
     * Takes its ids as a single string, unlike deleteBySysFileId, which takes a List<String>. Both
     * take the same Long, user and table arguments, so callers and implementations must agree on
     * how the string is packed.
     */
    ResultEntity<Boolean> deleteBySysDbid(String sysDBIDstr, Long Id, String userId, String tableName);

    /**
     * Takes the char ids as one string next to the query DTO. Returns the matching documents as a
     * plain list, not a paged map.
     */
    ResultEntity<List<ResFileDocument>> getFileData(GetFileDataDTO fileDataDB, String char_ids, String tableName);

    /**
     * 修改元数据批注
     *
     * @param resFileDocument
     * @param userId
     * @param tableName
     * @return
     */
    ResultEntity<Boolean> updateResFileMongo(ResFileDocument resFileDocument, String userId, String tableName);

    /**
     * Paged counterpart of the single-record query below. It takes the same DTO, user and table,
     * plus a page size, and returns a Map instead of one document.
     */
    ResultEntity<Map<String, Object>> getFileDataForStructured(GetFileDataDTO getFileDataDTO, String userId, String tableName, Integer pageSize);

    /**
     * 查询功能单条数据结果
     *
     * @param getFileDataDTO
     * @param userId
     * @param tableName
     * @return
     */
     ResultEntity<ResFileDocument> getFileDataSingleRecordByQuery(GetFileDataDTO getFileDataDTO, String userId, String tableName);

    /**
     * 在点击结构化数据关联文件、关联非结构化数据、关联年报时调用，应该使用模糊查询，并且支持关联文件和非结构化数据至每个年报
     * @param getFileDataDTO isForHit字段标识调用此函数的功能：1表示关联文件，2表示关联非结构化数据，3表示关联年报，用于标识应该关联至那里
     * @param userId
     * @param tableName
     * @return
     */
    ResultEntity<List<ResFileDTO>> getRecommendedFileData(GetFileDataDTO getFileDataDTO, String userId, String tableName);

}
