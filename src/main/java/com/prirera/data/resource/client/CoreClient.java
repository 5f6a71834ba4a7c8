/*
 * Declares a Feign HTTP client for the "mispt-core" service, covering file upload, lookup and
 * deletion, user and organization queries, SMS sending, token checks and data-authorization
 * lookups. Spring generates the implementation at runtime. Each call turns into one HTTP request:
 * the mapping path is filled in from the @PathVariable arguments, and any @RequestBody argument is
 * serialized as the body. The reply is decoded into a ResultEntity wrapping the typed payload.
 * Every method takes the caller's token as its last path segment, so callers must have one before
 * any call.
 */
package com.prirera.data.resource.client;

import com.prirera.core.entity.dto.authorize.GetDataAuthorizeInfoDTO;
import com.prirera.core.entity.dto.file.ByteArrayUploadDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.vo.authorize.GetDataAuthorizeInfoVO;
import com.prirera.core.entity.vo.file.FileAndPathVO;
import com.prirera.core.entity.vo.file.FileVO;
import com.prirera.core.entity.vo.sms.SendSmsResultVO;
import com.prirera.core.entity.vo.user.GetOrganizationIdAndNameVO;
import com.prirera.core.entity.vo.user.OrganizationVO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.data.center.entity.dto.monitor.SendShortMessageDTO;
import com.prirera.data.resource.fallback.CoreClientFallBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The value names the remote service, which is resolved as a logical service name rather than a
 * host. Most mapping paths repeat "mispt-core" as their first segment, so deleteFile(42L, "t1")
 * sends GET /mispt-core/file/deleteFile/42/t1 to an instance of that service. FeignConfig applies
 * to this client's requests. When Feign's circuit-breaker support is enabled, a failed or
 * timed-out call returns the result of the matching method in CoreClientFallBack instead of
 * throwing. That class must therefore implement this interface and be available as a bean. Adding
 * a method here also means adding it there.
 */
@FeignClient(value = "mispt-core", fallback = CoreClientFallBack.class, configuration = FeignConfig.class)
public interface CoreClient {

    /**
     * 上传字节数组
     *
     * @param dto 数据
     * @return
     */
    @RequestMapping(value = "/mispt-core/file/uploadByteArray/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<FileVO> uploadByteArray(@RequestBody ByteArrayUploadDTO dto, @PathVariable String tokenId);

    /**
     * 删除文件
     *
     * @param fileId
     * @return
     */
    @RequestMapping(value = "/mispt-core/file/deleteFile/{fileId}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<Boolean> deleteFile(@PathVariable Long fileId, @PathVariable String tokenId);

    /**
     * 获取文件
     *
     * @param fileId
     * @return
     */
    @RequestMapping(value = "/mispt-core/file/getFileInfoAndPath/{fileId}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<FileAndPathVO> getFileInfoAndPath(@PathVariable Long fileId, @PathVariable String tokenId);

    /**
     * 删除文件
     *
     * @param fileId
     * @return
     */
    @RequestMapping(value = "/deleteFile/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<Boolean> deleteFiles(@RequestBody List<Long> fileId, @PathVariable String tokenId);

    /**
     * 获取用户列表信息
     *
     * @param querydto
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-core/user/getUserList/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<List<UserVO>> getUserList(@RequestBody QueryModelDTO querydto, @PathVariable String tokenId);

    /**
     * 发送监控短信（根据模板类型发送）
     *
     * @param smsDTO
     * @param platCode
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-core/sms/send/sendBySceneCode/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<SendSmsResultVO> sendBySceneCode(@RequestBody SendShortMessageDTO smsDTO, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * 根据id获取UserVO
     *
     * @param userId
     * @return
     */
    @RequestMapping(value = "/mispt-core/user/getUserVOById/{userId}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<UserVO> getUserVOById(@PathVariable Long userId, @PathVariable String tokenId);

    /**
     * 校验tokenId
     *
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-core/authorize/token/checkTokenId/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<Boolean> checkTokenId(@PathVariable("tokenId") String tokenId);

    /**
     * 调用core根据数据信息，获取用户数据授权信息
     *
     * @param getDataAuthorizeInfoDTO
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-core/authorizeAuthority/getDataAuthorizeInfo/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<GetDataAuthorizeInfoVO> getDataAuthorizeInfo(@RequestBody GetDataAuthorizeInfoDTO getDataAuthorizeInfoDTO, @PathVariable("tokenId") String tokenId);

    /**
     * 根据组织code获取当前及父部门信息
     *
     * @param orgCodeList
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-core/user/getOrganizationByCodes/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<List<OrganizationVO>> getOrganizationByCodes(@RequestBody List<String> orgCodeList, @PathVariable String tokenId);

    /**
     * 批量获取部门
     *
     * @param ids
     * @return
     */
    @RequestMapping(value = "/mispt-core/user/getOrganizationListByIds/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<List<GetOrganizationIdAndNameVO>> getOrganizationListByIds(@RequestBody List<Long> ids, @PathVariable String tokenId);

    /**
     * 根据id 获取用户信息
     *
     * @param id
     * @param orgId
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "mispt-core/user/getUserInfoById/{id}/{orgId}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<UserVO> getUserInfoById(@PathVariable Long id, @PathVariable Long orgId, @PathVariable String tokenId);
}
