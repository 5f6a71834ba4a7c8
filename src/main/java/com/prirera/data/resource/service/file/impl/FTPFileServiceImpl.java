/*
 * Serves files whose location is stored as a row in a per-table database, and streams them from a
 * remote file server with HTTP Range support. Checked calls first validate the access token and
 * compare the caller's authorizeId with the FileAuthDTO that fileAuthorize cached in Redis under
 * the file id, so fileAuthorize must run first for the same file. getFTPFileProps then looks up
 * the file table under the Manage, Collection and Apply platform codes in that order and builds a
 * DataStructProvider from the table's data source. It runs one of three SQL queries: one file row,
 * today's count or the total count. Remote transfer, size lookups and thumbnail round-trips go
 * through a FileOperationClient chosen by the row's server mode, falling back to the configured
 * default.
 */
package com.prirera.data.resource.service.file.impl;

import com.prirera.core.entity.coreconst.CoreConst;
import com.prirera.core.service.authorize.IAccessToken;
import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.core.service.file.config.FileServerConfig;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.specialdatabase.IResSpecialDatabaseDao;
import com.prirera.data.resource.entity.dto.file.ChangeFileReferenceCountDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.service.file.IFTPFileService;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.resfile.ResFileHelper;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.thumbnail.ExcelThumbnailUtil;
import com.prirera.dcbase.util.thumbnail.PdfThumbnailUtil;
import com.prirera.dcbase.util.thumbnail.PicThumbnailUtil;
import com.prirera.dcbase.util.thumbnail.PptThumbnailUtil;
import com.prirera.dcbase.util.thumbnail.WordThumbnailUtil;
import com.prirera.framework.entity.dto.file.FileAuthDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.ftp.FTPUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.JedisUtil;
import com.prirera.framework.utils.WorkerId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * ftp文件服务
 */
@Service
@RefreshScope
public class FTPFileServiceImpl implements IFTPFileService {

    /**
     * Used both as the SQL column alias in the count queries and as the map key that getFileCount
     * reads back, so the two uses must stay the same string.
     */
    private static final String FILE_COUNT_NAME = "filecount";
    /**
     * Subfolder under the configured temp path where the FTP-only fileDownload stages a file,
     * named by its stored full name, before sending it and deleting it.
     */
    private static final String DOWNLOAD_TEMP_PATH = "/fileDownloadTemp/";
    /**
     * Local working directory for thumbnail sources, thumbnail output and received files. It is
     * built once at class load from the catalina.home system property; if that property is unset,
     * string concatenation gives a path starting with "null".
     */
    private static final String FILE_PATH = System.getProperty("catalina.home") + "/webapps/file/resource";
    
    private static final Integer WIDTH = 400;
    private static final Integer HEIGHT = 200;
    /**
     * Copy buffer size in bytes used when writing a received upload to disk.
     */
    private static final Integer NUM = 1024;

    @Autowired
    private IResSpecialDatabaseDao resSpecialDatabaseDao;

    @Autowired
    FileServerConfig fileServerConfig;

    /**
     * Validates the access token before any checked download or size lookup.
     */
    @Autowired
    IAccessToken accessTokenService;

    /**
     * Stores FileAuthDTO values keyed by String.valueOf(fileId). fileAuthorize writes them; the
     * checked download, size and fileAuthorizeCheck paths read them.
     */
    @Autowired
    JedisUtil jedisUtil;

    @Autowired
    DataApplyClient applyClient;

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Supplies a FileOperationClient for a server mode; every caller here opens it in
     * try-with-resources so the client is closed after each operation.
     */
    @Autowired
    IFileChunkUploadService chunkUploadService;

    @Override
    public void getFileSize(HttpServletResponse response, Long fileTableId, Long fileId, Long authorizeId, String accessToken, boolean checkAuthority) {
        // Defaults the data category to DATA.
        getFileSize(response, fileTableId, fileId, authorizeId, accessToken, checkAuthority, DCConst.DataResourceCategory.DATA);
    }

    @Override
    public void getFileSize(HttpServletResponse response, Long fileTableId, Long fileId, Long authorizeId, String accessToken, boolean checkAuthority, Integer dataCategory) {
        // A failed token check or an authorizeId that does not match the cached one ends the call
        // without setting any status or header. A null cache entry (expired or never authorized)
        // is treated as a mismatch.
        if (checkAuthority) {
            boolean isTokenValid = accessTokenService.isValidToken(accessToken);
            if (!isTokenValid) {
                return;
            }
            FileAuthDTO fileAuth = jedisUtil.getObject(String.valueOf(fileId), FileAuthDTO.class);
            if (fileAuth == null || !authorizeId.equals(fileAuth.getAuthorizeId())) {
                return;
            }
        }
        // 1、查数据表 判断在
        Map<String, Object> ftpFileProps = getFTPFileProps(fileTableId, fileId, dataCategory);
        // Null here means no file table, data source or working database provider was found for
        // fileTableId, so the call ends with nothing set.
        if (ftpFileProps == null) {
            return;
        }

        String fullName = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString();
        String ftpPath = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH)).toString();
        Object serverModeObj = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE));
        // A row without a server mode uses the configured default mode.
        Integer serverMode = serverModeObj == null ? fileServerConfig.getDefaultFileServerMode() : Integer.valueOf(serverModeObj.toString());

        try (FileOperationClient dcFileOperationClient = chunkUploadService.getDCFileOperationClient(serverMode)) {
            // 文件不存在
            FileOperationClient.FileInfo fileInfo = dcFileOperationClient.getFileInfo(ftpPath + "/" + fullName);
            if (fileInfo == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // Only the status and Content-Length header are set; no body is written, so the client
            // learns the size without a transfer.
            response.setHeader("Content-Length", String.valueOf(fileInfo.getSize()));//文件内容长度
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            // Failures are only logged; any status set before the failure stays in place.
            LogHelper.error("获取文件服务器文件信息失败！", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    @Override
    public void fileDownload(HttpServletRequest request, HttpServletResponse response, Long fileTableId, Long fileId, Long authorizeId, String accessToken) {
        // Defaults to a checked download.
        fileDownload(request, response, fileTableId, fileId, authorizeId, accessToken, true);
    }

    @Override
    public void fileDownload(HttpServletRequest request, HttpServletResponse response, Long fileTableId, Long fileId, Long authorizeId, String accessToken, boolean checkAuthority) {
        // Defaults to the DATA category and a non-preview download.
        fileDownload(request, response, fileTableId, fileId, authorizeId, accessToken, checkAuthority, DCConst.DataResourceCategory.DATA, false);
    }

    @Override
    public void fileDownloadForPreview(HttpServletRequest request, HttpServletResponse response, Long fileTableId, Long fileId, Long authorizeId, String accessToken, boolean checkAuthority, Integer dataCategory){
         fileDownload(request, response, fileTableId, fileId, authorizeId, accessToken, checkAuthority, dataCategory, true);
    }
    /**
     * 直接流形式下载
     * @param request
     * @param response
     * @param fileTableId
     * @param fileId
     * @param authorizeId
     * @param accessToken
     * @param checkAuthority
     */
    @Override
    public void fileDownload(HttpServletRequest request, HttpServletResponse response, Long fileTableId, Long fileId, Long authorizeId, String accessToken, boolean checkAuthority, Integer dataCategory, Boolean isPreview) {
        // Same gate as getFileSize: a bad token or mismatched authorizeId returns before any
        // lookup, leaving the response untouched.
        if (checkAuthority) {
            boolean isTokenValid = accessTokenService.isValidToken(accessToken);
            if (!isTokenValid) {
                return;
            }
            FileAuthDTO fileAuth = jedisUtil.getObject(String.valueOf(fileId), FileAuthDTO.class);
            if (fileAuth == null || !authorizeId.equals(fileAuth.getAuthorizeId())) {
                return;
            }
        }
        try {
            // 1、查数据表 判断在
            Map<String, Object> ftpFileProps = getFTPFileProps(fileTableId, fileId, dataCategory);
            if (ftpFileProps == null) {
                return;
            }
            // A missing EXT value becomes "" so the suffix step below is skipped.
            String ext = Optional.ofNullable(ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT))).orElse("").toString();

            // 下载文件名无后缀名时加上后缀名
            String fileName = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME)).toString();
            // The display name gets the extension only when it has none, e.g. "report" with ext
            // "pdf" becomes "report.pdf", while "report.v2" is left as is.
            if(!StringUtils.isEmpty(ext) && !fileName.contains(".")){
                fileName = fileName + "." + ext;
            }
                 // 2、下载文件
            Object serverModeObj = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE));
            Integer serverMode = serverModeObj == null ? fileServerConfig.getDefaultFileServerMode() : Integer.valueOf(serverModeObj.toString());
            // The stored PATH and FULL_NAME locate the remote file; fileName is only the name
            // shown in Content-Disposition.
            downloadFile(request, response,
                    ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH)).toString(),
                    ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString(),
                    fileName , serverMode);
        } catch (Exception e) {
            // downloadFile catches its own errors, so this catch mainly covers reading row fields,
            // e.g. a null NAME or PATH value.
            LogHelper.error("FTP文件下载失败！", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    @Override
    public ResultEntity<Boolean> changeFileReferenceCount(ChangeFileReferenceCountDTO changeFileReferenceCountDTO, String platCode) {

        // Locks on the Long returned by getFileId, so only calls holding that same Long instance
        // are serialized around the update.
        synchronized (changeFileReferenceCountDTO.getFileId()) {

            Long specialDatabaseId = changeFileReferenceCountDTO.getSpecialDatabaseId();
            // 1、修改数据表 引用字段
            ResFileHelper.updateFileDataByFileId(changeFileReferenceCountDTO.getFileId(),
                    changeFileReferenceCountDTO.getReferenceCount(), platCode, specialDatabaseId);
        }
        // Returns true once the update returns; an exception from ResFileHelper propagates to the
        // caller.
        return ResultEntity.successMessage(true);
    }

    /**
     * Runs without any token or authorization check.
     */
    @Override
    public void generateThumbnail(Long fileTableId, Long fileId, Integer dataCategory, String tokenId) {


        // 1、查数据表 判断在
        Map<String, Object> ftpFileProps = getFTPFileProps(fileTableId, fileId, dataCategory);
        if (ftpFileProps == null) {
            return;
        }

        // 判断生成缩略图
        String ext = Optional.ofNullable(ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT))).orElse("").toString();
        // Only image, Word, Excel, PowerPoint and PDF extensions continue; anything else returns
        // without touching the file server.
        if (!isGenerateThumbnail(ext)) {
            return;
        }

        Object serverModeObj = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE));
        Integer serverMode = serverModeObj == null ? fileServerConfig.getDefaultFileServerMode() : Integer.valueOf(serverModeObj.toString());
        // 源文件FTP地址
        String remoteFilePath = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH)) + "/" + ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString();
        // 本地原文件存储地址
        String localFilePath = FILE_PATH +  "/" + ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString();
        // 本地缩略图原文件存储地址
        String localThumbnailFilePath = FILE_PATH + "/" + ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString().split("\\.")[0] + "_thumbnail.png";
        // 上传FTP文件地址
        String remoteTargetFilePath = ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH)).toString() + "/" + ftpFileProps.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString().split("\\.")[0] + "_thumbnail.png";

        // The steps must run in order: download the source locally, render the thumbnail from it,
        // then upload the rendered PNG. If the renderer writes no file, opening the
        // FileInputStream throws and the error is logged.
        try (FileOperationClient dcFileOperationClient = chunkUploadService.getDCFileOperationClient(serverMode)) {
            // 1、下载源文件
            dcFileOperationClient.download(remoteFilePath, localFilePath);
            // 2.生成缩略图
            buildThumbnail(ext, localFilePath, localThumbnailFilePath, tokenId);
            try (FileInputStream fileInputStream = new FileInputStream(new File(localThumbnailFilePath))) {
                // 3、上传文件
                dcFileOperationClient.uploadFile(remoteTargetFilePath, 0L, fileInputStream);
            }
        } catch (Exception e) {
            LogHelper.error("FTP文件下载失败！", ExceptionUtil.getStackTraceMsg(e));
        } finally {
            // Both local files are deleted on every path, success or failure; the delete results
            // are not checked.
            File file = new File(localFilePath);
            file.delete();
            File fileThumbnail = new File(localThumbnailFilePath);
            fileThumbnail.delete();
        }

    }

    @Override
    public void receivePdfFromKKFile(MultipartFile file, String tokenId) {
        try {
            if (file.isEmpty()) {
                LogHelper.error("接收kkFile传入文件异常！", "文件为空！");
                return;
            }
            String f = file.getOriginalFilename();
            // The original filename arrives URL-encoded and is decoded as UTF-8, e.g. "a%20b.pdf"
            // becomes "a b.pdf".
            f = URLDecoder.decode(f, "utf-8");
            LogHelper.info("接收kkFile传入文件生成路径：" + FILE_PATH +  "/" + f);
            File baseDir = new File(FILE_PATH);
            File targetFile = new File(baseDir, f);
            // Both paths are canonicalized before comparing, so a name such as "../x.pdf" resolves
            // outside FILE_PATH and is rejected. The separator suffix also stops a sibling
            // directory whose name merely starts with "resource" from passing.
            if (!targetFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                LogHelper.error("接收kkFile传入文件异常！", "文件路径不在资源目录内：" + f);
                return;
            }
            // An existing file of the same name is overwritten.
            try (InputStream inputStream = file.getInputStream();OutputStream outputStream = new FileOutputStream(targetFile)){
                int len = 0;
                byte[] buffer = new byte[NUM];
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // The partially written file is not removed when the copy fails.
                LogHelper.error("接收kkFile传入文件异常！", ExceptionUtil.getStackTraceMsg(e));
            }
        } catch (Exception e){
                LogHelper.error("接收kkFile传入文件异常！", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    /**
     * Renders a thumbnail with the tool for the extension. Image extensions never equal the office
     * or pdf literals, so at most one generator runs for a given extension.
     */
    private void buildThumbnail(String fileExt, String localFilePath, String localThumbnailFilePath, String tokenId) {
        if (isImageFile(fileExt)) {
            PicThumbnailUtil.generateThumbnail(localFilePath, localThumbnailFilePath);
        }
        if ("doc".equals(fileExt) || "docx".equals(fileExt)) {
            WordThumbnailUtil.generateThumbnail(localFilePath, localThumbnailFilePath, tokenId);
        } else if ("xls".equals(fileExt) || "xlsx".equals(fileExt)) {
            ExcelThumbnailUtil.generateThumbnail(localFilePath, localThumbnailFilePath, tokenId);
        } else if ("ppt".equals(fileExt) || "pptx".equals(fileExt)) {
            PptThumbnailUtil.generateThumbnail(localFilePath, localThumbnailFilePath, tokenId);
        } else if ("pdf".equals(fileExt)) {
            PdfThumbnailUtil.generateThumbnail(localFilePath, localThumbnailFilePath);
        }
    }

    /**
     * Image extensions are compared case-insensitively, but the office and pdf extensions only
     * match in lower case, so "JPG" returns true while "PDF" returns false.
     */
    private boolean isGenerateThumbnail(String fileExt) {
        if (fileExt == null || fileExt.isEmpty()) {
            return false;
        }
        if (isImageFile(fileExt)) {
            return true;
        } else if ("doc".equals(fileExt) || "docx".equals(fileExt)) {
            return true;
        } else if ("xls".equals(fileExt) || "xlsx".equals(fileExt)) {
            return true;
        } else if ("ppt".equals(fileExt) || "pptx".equals(fileExt)) {
            return true;
        } else if ("pdf".equals(fileExt)) {
            return true;
        }
        return false;
    }

    private boolean isImageFile(String fileExt) {
        if (fileExt == null || fileExt.isEmpty()) {
            return false;
        }
        if(fileExt != null){
            // Lower-casing lets "PNG" and "png" both count as images.
            String lowercaseExtension = fileExt.toLowerCase();
                return lowercaseExtension.equals("jpg") ||
                        lowercaseExtension.equals("jpeg") ||
                        lowercaseExtension.equals("png") ||
                        lowercaseExtension.equals("gif") ||
                        lowercaseExtension.equals("bmp");
        }
        return false;
    }

    /**
     * 下载文件
     *
     * @param response
     * @param fileFullName    文件在ftp上存放的文件名(wda_bf9a29087987409284b3314c14adcb61.jpg)
     * @param relativePath    文件在ftp上存放的相对地址(/dev/dataCollection/)
     * @param originName 下载文件显示的文件名称
     */
    @Override
    public void fileDownload(HttpServletResponse response, String relativePath, String fileFullName, String originName) {
        // An empty stored name returns without writing anything to the response.
        if (StringUtils.isEmpty(fileFullName)) {
            return;
        }
        if (StringUtils.isEmpty(originName)) {
            // With no display name, the stored name (for example wda_...jpg) is shown to the user.
            originName = fileFullName;
        }
        File file = null;
        // e.g. a temp path "/tmp" and full name "x.jpg" give "/tmp/fileDownloadTemp/x.jpg".
        String tempFilePath = fileServerConfig.getTempFilePath() + DOWNLOAD_TEMP_PATH + fileFullName;
        try {
            // 2、下载文件 + 文件重命名
            file = FTPUtil.downloadFile(
                    fileServerConfig.getFtp().getHost(),
                    fileServerConfig.getFtp().getPort(),
                    fileServerConfig.getFtp().getUsername(),
                    fileServerConfig.getFtp().getPassword(),
                    relativePath, fileFullName,
                    tempFilePath);
            // 3、将文件读到 response
            download(response, file, originName);

        } catch (IOException e) {
            // Only IOException is caught here; the finally block still removes the staged file.
            LogHelper.error("FTP文件下载失败！relativePath：" + relativePath + ",fileFUllName：" + fileFullName, ExceptionUtil.getStackTraceMsg(e));
        } finally {
            // 4、删除下载的文件
            if (file != null) {
                // A failed delete is logged so the leftover temp file can be found.
                boolean delete = file.delete();
                if (!delete) {
                    LogHelper.error("缓存文件删除失败！位置：" + tempFilePath);
                }
            }
        }
    }

    @Override
    public RangeConfig downloadFile(HttpServletRequest request, HttpServletResponse response, String path, String fileName, String originName,Integer serverMode) throws IOException {
        // Returns the served range, or null when the file is missing, the range is invalid or an
        // error occurs; the status set before returning tells these cases apart.
        try (FileOperationClient dcFileOperationClient = chunkUploadService.getDCFileOperationClient(serverMode)) {


            // 文件不存在
            FileOperationClient.FileInfo fileInfo = dcFileOperationClient.getFileInfo(path + "/" + fileName);
            if (fileInfo == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }
            // Parses the Range header and, when valid, writes status, type, disposition, length
            // and Content-Range headers before any body bytes.
            RangeConfig rangeConfig = getRangeAndHandleResponseSetting(request, response, fileInfo.getSize(), originName);
            if (rangeConfig == null) {
                // 416 tells the client its Range cannot be served for this file size.
                response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return null;
            }

            // download
            dcFileOperationClient.transferRemoteFile(fileInfo.getPath(), rangeConfig.getStartByte(), inputStream -> {
                transfer(inputStream, rangeConfig.getContentLength(), response.getOutputStream());
            });
            return rangeConfig;
        } catch (Exception e) {
            LogHelper.error("下载文件异常", ExceptionUtil.getStackTraceMsg(e));
            return null;
        } finally {
            try {
                // The output stream is closed on every path, including the 404 and 416 returns,
                // which commits the response.
                if (response.getOutputStream() != null) {
                    response.getOutputStream().close();
                }
            } catch (Exception e) {
                LogHelper.error("关闭输入输出流失败", ExceptionUtil.getStackTraceMsg(e));
            }
        }
    }

    /**
     * 设置下载文件时的响应（根据客户端请求的Range设置相关的响应信息）
     *
     * @param request
     * @param response
     * @param fileSize 文件长度
     * @param fileName 文件名
     * @return
     */
    public static RangeConfig getRangeAndHandleResponseSetting(HttpServletRequest request, HttpServletResponse response, long fileSize, String fileName) {
        // 处理请求头Range
        RangeConfig rangeConfig = getRangeConfig(request.getHeader("Range"), fileSize);
        long startByte = rangeConfig.getStartByte();
        long endByte = rangeConfig.getEndByte();
        long contentLength = rangeConfig.getContentLength();

        // A range is served when 0 <= start <= end <= size-1. An empty file passes as start 0 and
        // end -1, e.g. size 0 gives end -1 and status 200. For size 101 and "bytes=5-100", start 5
        // and end 100 pass.
        if ((startByte <= endByte || (fileSize == 0 && startByte == 0)) && startByte >= 0 && endByte <= fileSize - 1) {
            // 200 when the whole file is sent, 206 for any part; "bytes=5-100" on a 101-byte file
            // gives 206 and Content-Range "bytes 5-100/101".
            Integer httpStatus = (startByte == 0 && endByte == fileSize - 1) ? HttpServletResponse.SC_OK : HttpServletResponse.SC_PARTIAL_CONTENT;
            String contentType = request.getServletContext().getMimeType(fileName);//内容类型
            byte[] fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
            // The UTF-8 bytes are reinterpreted as ISO-8859-1 so each byte passes through the
            // header unchanged and a client reading the header as UTF-8 sees the original name.
            fileName = new String(fileNameBytes, 0, fileNameBytes.length, StandardCharsets.ISO_8859_1);
            // 根据HTTP协议规范，Content-Range应表示为 bytes（单位） startByte-endByte/fileSize（比如记录的是5-100的Range，文件总长度是101）
            String contentRange = new StringBuilder("bytes ").append(startByte).append("-").append(endByte).append("/").append(fileSize).toString();
            // 分页传递时需设置以下属性
            setResponsePartialConfig(response, fileName, httpStatus, contentLength, contentType, contentRange);
            return rangeConfig;
        } else {
            return null;
        }
    }

    /**
     * Defaults to the whole file, with start 0, end size-1 and length size. For size 10000,
     * "bytes=2048-" gives start 2048, end 9999, length 7952; "bytes=-500" gives start 9500, end
     * 9999, length 500; "bytes=100-199" gives length 100.
     */
    private static RangeConfig getRangeConfig(String range, long fileSize) {
        long startByte = 0;
        long endByte = fileSize - 1;
        long contentLength = fileSize;
        // A missing header, or one lacking "bytes=" or "-", serves the whole file.
        if (range != null && range.contains("bytes=") && range.contains("-")) {
            range = range.substring(range.lastIndexOf("=") + 1).trim();
            // A multi-range header such as "bytes=0-99,200-299" splits into three parts, matches
            // no branch and ends up as the whole file.
            String[] ranges = range.split("-");
            try {
                if (ranges.length == 1) {
                    // bytes=-2047 或 bytes=2048-
                    if (range.startsWith("-")) {
                        endByte = Long.parseLong(ranges[0]);
                    } else if (range.endsWith("-")) {
                        startByte = Long.parseLong(ranges[0]);
                    }
                } else if (ranges.length == 2 && ranges[0].isEmpty()) {
                    // bytes=-2047
                    startByte = Math.max(0, fileSize - Long.parseLong(ranges[1]));
                } else if (ranges.length == 2) {
                    // bytes=2048-4095
                    startByte = Long.parseLong(ranges[0]);
                    endByte = Long.parseLong(ranges[1]);
                }
                // The length is inclusive of both ends. A NumberFormatException skips this
                // recomputation and keeps any value assigned before the failure.
                contentLength = endByte - startByte + 1;
            } catch (NumberFormatException e) {
            }
        }
        return new RangeConfig(startByte, endByte, contentLength);
    }

    private static void setResponsePartialConfig(HttpServletResponse response, String originName, Integer httpStatus, long contentLength,
                                                 String contentType, String contentRange) {
        // Accept-Ranges advertises that the client may resume or seek with byte ranges.
        response.setHeader("Accept-Ranges", "bytes");
        response.setStatus(httpStatus);
        response.setContentType(contentType);
        // setContentType(null) does not choose a type, so the explicit header falls back to
        // application/octet-stream when the servlet context knows no MIME type for the name.
        response.setHeader("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        // Inline disposition lets browsers display the file rather than save it.
        response.setHeader("Content-Disposition", "inline;filename=" + originName);
        response.setHeader("Content-Length", String.valueOf(contentLength));
        response.setHeader("Content-Range", contentRange);
    }


    /**
     * Copies at most length bytes from inputStream to out, stopping early at end of stream.
     */
    public static void transfer(InputStream inputStream, long length, OutputStream out) throws IOException {
        // The buffer starts at the smaller of length and CoreConst.FILE_SIZE_UNIT; a length of 0
        // gives an empty buffer and no loop iterations.
        byte[] buffer = new byte[Math.toIntExact(Math.min(length, CoreConst.FILE_SIZE_UNIT))];
        int read = 0;
        while (length > 0) {
            read = inputStream.read(buffer);
            if (read == -1) {
                // End of stream before length bytes ends the copy quietly; the response then
                // carries fewer bytes than its Content-Length.
                break;
            }


            // After a short read the buffer is trimmed to the bytes actually read, so the
            // subtraction below counts real bytes and later reads use the smaller size.
            if (read < buffer.length) {
                buffer = Arrays.copyOf(buffer, read);
            }
            out.write(buffer, 0, read);
            length -= buffer.length;
            // When fewer bytes remain than the buffer holds, the buffer is replaced by one of
            // exactly that size, e.g. 300 bytes left gives a 300-byte buffer, so the last read
            // cannot go past the requested range.
            if (length > 0 && length < buffer.length) {
                buffer = new byte[Math.toIntExact(length)];
            }
        }

    }

    @Override
    public ResultEntity<Long> fileAuthorize(Long fileTableId, Long fileId) {
        // fileTableId is ignored; authorization is keyed by file id alone.
        return fileAuthorize(fileId);
    }

    @Override
    public ResultEntity<Long> fileAuthorize(Long fileId) {
        FileAuthDTO fileAuth = jedisUtil.getObject(String.valueOf(fileId), FileAuthDTO.class);
        // 1、判断redis中是否已存在unique_file_id的key，ture就返回已存在unique_file_id的value
        // 1.1 不存在，生成新的unique_file_id ，保存到redis
        if (fileAuth == null) {
            // A new id is generated only when no authorization is cached for this file.
            Long authorizeId = WorkerId.getNextId(Long.class);
            fileAuth = new FileAuthDTO(new Date(), authorizeId);
        }
        // Writing on every call restarts the expiry and reuses any existing id, so all callers
        // authorizing the same file within that window receive the same authorizeId.
        jedisUtil.addObject(String.valueOf(fileId), fileAuth, fileServerConfig.getFileDownloadExpireTime());

        return ResultEntity.successMessage(fileAuth.getAuthorizeId());
    }

    @Override
    public ResultEntity<Boolean> fileAuthorizeCheck(Long fileId, Long authorizeId) {
        FileAuthDTO fileAuth = jedisUtil.getObject(String.valueOf(fileId), FileAuthDTO.class);
        // A missing or expired entry returns false rather than an error.
        if (fileAuth != null && authorizeId.equals(fileAuth.getAuthorizeId())) {
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.successMessage(false);
    }

    @Override
    public ResultEntity<Long> getFileCount(Long fileTableId, Integer dataCategory, String type) {
        // A null type would read a file row instead of a count; "today" counts today's rows and
        // any other value counts all rows.
        Map<String, Object> fileCountMap = getFTPFileProps(fileTableId, null, dataCategory, type);

        if (fileCountMap != null && fileCountMap.containsKey(FILE_COUNT_NAME) && fileCountMap.get(FILE_COUNT_NAME) != null) {
            // The count comes back under the FILE_COUNT_NAME alias; drivers may return it as a
            // different numeric type, so it is converted through its string form.
            Long count = Long.parseLong(fileCountMap.get(FILE_COUNT_NAME).toString());
            return ResultEntity.successMessage(count);
        }

        // No table, no data source or no count value all report 0.
        return ResultEntity.successMessage(0L);
    }

    private Map<String, Object> getFTPFileProps(Long fileTableId, Long fileId, Integer dataCategory) {
        return getFTPFileProps(fileTableId, fileId, dataCategory, null);
    }

    @SuppressWarnings("ConstantConditions")
    private Map<String, Object> getFTPFileProps(Long fileTableId, Long fileId, Integer dataCategory, String type) {
        // Platform codes are tried in the order Manage, Collection, Apply; the code that finds the
        // table is also the one used to fetch its data source and is returned in the result.
        String platCode = "Manage";
        // 查内容管理
        ResAndDataFileTableDTO fileTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataCategory);

        if (fileTable == null) {
            // 查资源目录
            platCode = "Collection";
            fileTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataCategory);
        }

        if (fileTable == null) {
            // 应用服务
            platCode = "Apply";
            fileTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataCategory);
        }
        DataSourceVO dataSourceVO = null;
        if(fileTable != null && fileTable.getDataSourceId() != null){
            // The data source is fetched under the same platCode that found the table.
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(fileTable.getDataSourceId(),platCode).getObj();
        }

        if (dataSourceVO == null) {
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();

        // Copies the properties whose names match from the view object into the DTO used to open a
        // provider.
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);

        // A non-zero result code means no provider could be built, which callers see as a missing
        // file.
        if(!getDataBaseProviderRet.getCode().equals(0)){
            return null;
        }

        // 通过查询数据库 表拿到 filePath和fileName
        Map<String, Object> result = null;
        if(type == null){
           result = selectFileProp(fileId, fileTable.getFileTableName(),  getDataBaseProviderRet.getObj());
        }else if(type.equalsIgnoreCase("today")){
           result = selectTodayFileCount(fileTable.getFileTableName(),  getDataBaseProviderRet.getObj());
        }else{
           result = selectAllFileCount(fileTable.getFileTableName(),  getDataBaseProviderRet.getObj());
        }
        if(result != null){
            // platCode and directoryId are added to every non-null result, alongside the file
            // row's columns or the count.
            result.put("platCode",platCode);
            result.put("directoryId",fileTable.getDirectoryId());
        }
        return result;
    }

    private Map<String, Object> selectFileProp(Long fileId, String tableName, DataStructProvider dataStructProvider) {
        // Table and id column names are quoted for the provider's database type; fileId is
        // appended as a number literal.
        String sql = "select * from " + TypeConverter.getColumnSqlStr(tableName, dataStructProvider.getDbType())
        + " where " + TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID), dataStructProvider.getDbType()) + " = " + fileId;

        return dataStructProvider.selectOneQuery(sql);
    }

    private Map<String, Object> selectAllFileCount(String tableName, DataStructProvider dataStructProvider) {
        String  aliasName = TypeConverter.getColumnSqlStr(FILE_COUNT_NAME, dataStructProvider.getDbType());
        // Counts rows that are not deleted (IS_DELETE = 0) and have a NAME.
        String sql = "select count(*) " + aliasName
                + " from " +  TypeConverter.getColumnSqlStr(tableName, dataStructProvider.getDbType())
                + " where " + TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), dataStructProvider.getDbType()) + " = " + 0
                +  "  and " + TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME), dataStructProvider.getDbType())+ " is not null";
        return dataStructProvider.selectOneQuery(sql);
    }

    private Map<String, Object> selectTodayFileCount(String tableName, DataStructProvider dataStructProvider) {
        String  aliasName = TypeConverter.getColumnSqlStr(FILE_COUNT_NAME, dataStructProvider.getDbType());
        String sql = "select count(*) " + aliasName
                + " from " +  TypeConverter.getColumnSqlStr(tableName, dataStructProvider.getDbType())
                + " where " + TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), dataStructProvider.getDbType()) + " = " + 0
                +  "  and " + TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME), dataStructProvider.getDbType() )+ " is not null";
        String startTimeCol = TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME),  dataStructProvider.getDbType());
        // Limits the count to rows whose START_TIME falls on the database's current date, using
        // each dialect's date syntax. For any other database type no date condition is added, so
        // the result equals the all-time count.
        if(dataStructProvider.getDbType().equalsIgnoreCase("mysql")){
             sql = sql  +    " and DATE(" + startTimeCol  + ") = CURDATE()";
        }else if(dataStructProvider.getDbType().equalsIgnoreCase("sqlserver")){
             sql = sql  +    " and CONVERT(DATE, "+ startTimeCol + ") = CAST(GETDATE() as date)";
        }else if(dataStructProvider.getDbType().equalsIgnoreCase("oracle")){
             sql = sql  +    " and "+ startTimeCol +">= TRUNC(SYSDATE) AND "+ startTimeCol +" < TRUNC(SYSDATE) + 1";
        } else if(dataStructProvider.getDbType().equalsIgnoreCase("postgresql")||dataStructProvider.getDbType().equalsIgnoreCase("kingbase")){
             sql = sql  +    " and " + startTimeCol  + "::date = CURRENT_DATE";
        }else if(dataStructProvider.getDbType().equalsIgnoreCase("dm")){
             // Here START_TIME is formatted as YYYY-MM-DD text and compared with CURDATE().
             sql = sql  +    " and to_char("+ startTimeCol+",'YYYY-MM-DD')= CURDATE()";
         }
        return dataStructProvider.selectOneQuery(sql);
    }
    private Map<String, Object> getApplyFTPFileProps(Long fileTableId, Long fileId) {
        try {

            // 1、 根据id 获取 apply 的 fileTable 信息
            ResultEntity<GetDataTableConnectionInfoVO> connectionInfoResult = applyClient.getFileTableConnectionInfo(fileTableId, "0");
            if (connectionInfoResult == null || connectionInfoResult.getObj() == null) {
                return null;
            }

            GetDataTableConnectionInfoVO connectionInfoVO = connectionInfoResult.getObj();
            // 2、 连接数据库 获取 文件相关信息
            GetDataTableConnectionInfoVO.DataSourceInfo dataSourceInfo = connectionInfoVO.getDataSourceInfo();
            // Builds the connection DTO field by field from the returned source info; the database
            // name comes from the outer VO rather than the source info.
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            dataSourceDTO.setType(dataSourceInfo.getDbType());
            dataSourceDTO.setUser(dataSourceInfo.getUsername());
            dataSourceDTO.setDbSchema(dataSourceInfo.getDbSchema());
            dataSourceDTO.setDbName(connectionInfoVO.getDbName());
            dataSourceDTO.setPort(dataSourceInfo.getPort());
            dataSourceDTO.setIpName(dataSourceInfo.getDataSourceUrl());
            dataSourceDTO.setPassword(dataSourceInfo.getPassword());

            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO, true, false);
            if(!getDataBaseProviderRet.getCode().equals(0)){
                return null;
            }
            return selectFileProp(fileId, connectionInfoVO.getTableName(),  getDataBaseProviderRet.getObj());

        } catch (Exception e) {
            // Any failure, including connection errors, is logged and reported as no file.
            LogHelper.error("应用平台获取文件信息失败", ExceptionUtil.getStackTraceMsg(e));
            return null;
        }
    }

    /**
     * Sends a local file as an attachment in one write, used by the FTP-only fileDownload.
     */
    private void download(HttpServletResponse response, File file, String fileName)  {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from available() and filled by a single read, so the whole body
            // goes out in one write.
            byte[] buffer = new byte[in.available()];
            int i = in.read(buffer);
            // An empty file reads 0 bytes, so nothing is written and no headers are set.
            if (i > 0) {
                // reset() clears any status, headers and buffered output set earlier, before the
                // attachment headers are added.
                response.reset();
                response.addHeader("Content-Disposition", "attachment;filename=" + new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
                response.addHeader("Content-Length", "" + file.length());
                out = new BufferedOutputStream(response.getOutputStream());
                response.setContentType("application/octet-stream");
                out.write(buffer);
                out.flush();
            }
        } catch (Exception e) {
            LogHelper.error("获取文件失败", ExceptionUtil.getStackTraceMsg(e));
        }finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogHelper.error("文件下载时输入流关闭失败", ExceptionUtil.getStackTraceMsg(e));
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogHelper.error("文件下载时输出流关闭失败", ExceptionUtil.getStackTraceMsg(e));
            }
        }
    }

    /**
     * Describes one served byte range: startByte and endByte are inclusive offsets and
     * contentLength is end - start + 1 as computed by getRangeConfig. The setters change one field
     * without updating the others.
     */
    public static class RangeConfig {
        /**
         * 开始文件字节
         */
        private long startByte;
        /**
         * 结束文件字节
         */
        private long endByte;
        /**
         * 数据长度
         */
        private long contentLength;

        public RangeConfig(long startByte, long endByte, long contentLength) {
            this.startByte = startByte;
            this.endByte = endByte;
            this.contentLength = contentLength;
        }

        public long getStartByte() {
            return startByte;
        }

        public void setStartByte(long startByte) {
            this.startByte = startByte;
        }

        public long getEndByte() {
            return endByte;
        }

        public void setEndByte(long endByte) {
            this.endByte = endByte;
        }

        public long getContentLength() {
            return contentLength;
        }

        public void setContentLength(long contentLength) {
            this.contentLength = contentLength;
        }
    }
}
