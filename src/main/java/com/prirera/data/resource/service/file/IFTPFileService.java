/*
 * Declares the operations on stored files tied to data sources and tables: reporting size,
 * streaming downloads and previews, changing reference counts, generating thumbnails, accepting a
 * PDF upload, checking access and counting files. The size and download methods return void and
 * take the HttpServletResponse, so their output reaches the client through that response rather
 * than through a return value. Overloads add trailing flags for preview, PC client and thumbnail.
 */
package com.prirera.data.resource.service.file;

import com.prirera.data.resource.entity.dto.file.ChangeFileReferenceCountDTO;
import com.prirera.data.resource.service.file.impl.FTPFileServiceImpl;
import com.prirera.framework.entity.entity.ResultEntity;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface IFTPFileService {

    /**
     * 查询文件大小
     */
    void getFileSize(HttpServletResponse response, Long dataSourceId, Long fileId, Long tableId, String type, boolean isPreview);

    /**
     * Adds an isPC flag to the overload above; what the shorter form assumes for it is decided by
     * the implementation.
     */
    void getFileSize(HttpServletResponse response, Long dataSourceId, Long fileId, Long tableId, String type, boolean isPreview, Integer isPC);

    void fileDownload(HttpServletRequest request, HttpServletResponse response, Long tableId, Long entityId, Long fileId, String fileName);

    void fileDownload(HttpServletRequest request, HttpServletResponse response, Long tableId, Long entityId, Long fileId, String fileName, boolean isPreview);

    void fileDownloadForPreview(HttpServletRequest request, HttpServletResponse response, Long tableId, Long entityId, Long fileId, String fileName, boolean isPreview, Integer isPC);

    /**
     * The widest download form; the other fileDownload forms that take table and entity ids drop
     * isThumbnail, isPC and isPreview from the end.
     */
    void fileDownload(HttpServletRequest request, HttpServletResponse response, Long tableId, Long entityId, Long fileId, String fileName, boolean isPreview, Integer isPC, Boolean isThumbnail);

    ResultEntity<Boolean> changeFileReferenceCount(ChangeFileReferenceCountDTO dto, String userId);

    void generateThumbnail(Long dataSourceId, Long fileId, Integer type, String path);

    void receivePdfFromKKFile(MultipartFile file, String dataSourceCode);

    void fileDownload(HttpServletResponse httpServletResponse, String path, String type,String dataSourceCode);

    ResultEntity<Long> fileAuthorize(Long fileId, Long tableId);

    ResultEntity<Long> fileAuthorize(Long dataSourceId);

    ResultEntity<Boolean> fileAuthorizeCheck(Long dataSourceId, Long fileId);

    ResultEntity<Long> getFileCount(Long tableId,Integer type,String dataSourceCode);

    /**
     * The return type is nested in FTPFileServiceImpl, so this interface depends on that class and
     * any change to RangeConfig changes the contract; IOException propagates to the caller.
     */
    FTPFileServiceImpl.RangeConfig downloadFile(HttpServletRequest request,
                                                HttpServletResponse response,
                                                String dataSourceCode,
                                                String fileHashId,
                                                String fileType,
                                                Integer preview) throws IOException;
}
