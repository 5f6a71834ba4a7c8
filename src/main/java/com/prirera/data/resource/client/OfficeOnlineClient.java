/*
 * Declares an OpenFeign client for the service registered as mispt-officeonline, used to download
 * a file and to read a document's information. Both calls identify the item and the token through
 * path segments.
 */
package com.prirera.data.resource.client;

import com.prirera.data.resource.fallback.OfficeOnlineFallBack;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * No configuration attribute is set here, unlike the other clients in this package. downloadFile
 * returns a ResponseEntity of bytes, giving the caller the status, headers and raw content.
 * getDocInfo is a POST that sends no body.
 */
@FeignClient(value = "mispt-officeonline"
        ,fallback = OfficeOnlineFallBack.class)
public interface OfficeOnlineClient {

    /**
     * 下载文件
     * @param fileId
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/officeonline/api/document/download/{fileId}/{tokenId}",method = RequestMethod.GET)
    public ResponseEntity<byte[]> downloadFile(@PathVariable(name = "fileId") String fileId, @PathVariable(name = "tokenId") String tokenId);

    /**
     * 获取文档信息
     * @param docId
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/officeonline/api/document/getDocInfo/{docId}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Map> getDocInfo(@PathVariable(name = "docId") String docId, @PathVariable(name = "tokenId") String tokenId);
}
