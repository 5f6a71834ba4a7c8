package com.prirera.data.resource.service.collectiontool;

import com.prirera.core.entity.dto.file.PreUploadParamDTO;
import com.prirera.core.entity.vo.file.UploadChunkInfoVO;
import com.prirera.data.resource.entity.vo.collectiontool.TempFileVO;
import com.prirera.framework.entity.entity.ResultEntity;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartFile;

/**
 * Chunked upload service. The method docs describe the steps as chunk size, pre-upload, one
 * uploadChunk per chunk, then completeUpload. stopUpload ends an upload by fileId.
 */
public interface IFileCollection {

    /**
     * 获取文件分片限制大小
     * @return
     */
    ResultEntity<Integer> getChunkSize();

    /**
     * 文件预上传接口
     * @param preUploadParam
     * @param userId
     * @return
     */
    ResultEntity<UploadChunkInfoVO> preUpload(PreUploadParamDTO preUploadParam, String userId, HttpServletRequest request);

    /**
     * 文件分片上传接口
     * @param fileId        文件唯一id
     * @param file          文件分片
     * @param userId        用户id
     * @param chunk         当前分片序号
     * @param actualKey     文件真实名
     * @return
     */
    ResultEntity<UploadChunkInfoVO> uploadChunk(Long fileId, MultipartFile file, String userId, Integer chunk, String actualKey);

    /**
     * 文件结束上传接口
     * @param userId        用户id
     * @param fileName      文件名称
     * @param fileId        文件唯一id
     * @param directoryId   目录id
     * @param resourceId    资源id
     * @param type          判定调用接口类型
     * @return
     */
    ResultEntity<TempFileVO> completeUpload(Long fileId, Long directoryId, Long resourceId, String userId, String fileName, Integer type);

    /**
     * 根据文件唯一id停止上传文件接口
     * @param fileId
     * @param userId
     * @return
     */
    ResultEntity<Boolean> stopUpload(Long fileId, String userId);
}
