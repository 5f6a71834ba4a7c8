/*
 * Implements the office online client's file download and document info calls as a Spring
 * component that reads no file and builds no document URL.
 */
package com.prirera.data.resource.fallback;

import com.prirera.data.resource.client.OfficeOnlineClient;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Every method returns null.
 */
@Component
public class OfficeOnlineFallBack implements OfficeOnlineClient {

    /**
     * 根据id下载文件
     * @param fileId
     * @param tokenId
     */
    @Override
    public ResponseEntity<byte[]> downloadFile(String fileId, String tokenId) {
        // A null ResponseEntity carries no status code, headers or body.
        return null;
    }

    /**
     * 根据docID，获取文档信息，拼成url,返回给前端
     * @param docId
     */
    @Override
    public ResultEntity<Map> getDocInfo(String docId, String tokenId) {
        return null;
    }
}
