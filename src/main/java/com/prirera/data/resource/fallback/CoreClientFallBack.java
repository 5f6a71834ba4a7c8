/*
 * Provides a Spring component that implements the core client interface without doing any remote
 * work. Each method, whether it uploads or deletes files, looks up users and organizations, sends
 * an SMS, checks a token or fetches data authorization, ignores its arguments and returns null. A
 * caller gets null where a ResultEntity is expected, so it must test for null before reading data
 * or status, or it throws NullPointerException.
 */
package com.prirera.data.resource.fallback;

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
import com.prirera.data.resource.client.CoreClient;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CoreClientFallBack implements CoreClient {

    @Override
    public ResultEntity<FileVO> uploadByteArray(ByteArrayUploadDTO byteArrayUploadDTO, String tokenId) {
        // Nothing is uploaded, so no file id comes back for the byte array.
        return null;
    }

    @Override
    public ResultEntity<Boolean> deleteFile(Long fileId, String tokenId) {
        // A null here is not a false result: calling getData() on it throws NullPointerException.
        return null;
    }

    @Override
    public ResultEntity<FileAndPathVO> getFileInfoAndPath(Long fileId,String tokenId) {
        return null;
    }

    @Override
    public ResultEntity<Boolean> deleteFiles(List<Long> fileIds,String tokenId) {
        return null;
    }

    /***
     * @param queryModelDTO
     * @return 返回用户信息的列表
     */
    @Override
    public ResultEntity<List<UserVO>> getUserList(QueryModelDTO queryModelDTO ,String tokenId) {
        // No user list is fetched, whatever the query model holds, and null comes back rather than
        // an empty list.
        return null;
    }

    /***
     * @param param 发送短信的实体参数
     * @param platCode 平台编码
     * @param tokenId token
     * @return 返回发送结果
     */
    @Override
    public ResultEntity<SendSmsResultVO> sendBySceneCode(SendShortMessageDTO param, String platCode, String tokenId) {
        // No short message is sent for the scene code, and there is no send result to inspect.
        return null;
    }

    @Override
    public ResultEntity<UserVO> getUserVOById(Long userId, String tokenId) {
        return null;
    }

    @Override
    public ResultEntity<Boolean> checkTokenId(String tokenId) {
        // The token is not checked; the null carries neither a valid nor an invalid answer.
        return null;
    }

    @Override
    public ResultEntity<GetDataAuthorizeInfoVO> getDataAuthorizeInfo(GetDataAuthorizeInfoDTO getAuthorizeInfoDTO, String tokenId) {
        // The authorize DTO is not read, and no authorization info is built.
        return null;
    }

    /**
     * 通过指定的正式api接口，传参去获取指定固定的机构对象
     * @param codes
     */
    @Override
    public ResultEntity<List<OrganizationVO>> getOrganizationByCodes(List<String> codes,String tokenId) {
        return null;
    }
    /**
     * 通过指定的正式api接口，传参去获取指定固定的机构对象
     * @param ids
     */
    @Override
    public ResultEntity<List<GetOrganizationIdAndNameVO>> getOrganizationListByIds(List<Long> ids, String tokenId) {
        // No id-to-name pairs are looked up for the given ids.
        return null;
    }
    @Override
    public ResultEntity<UserVO> getUserInfoById(Long id, Long orgId, String tokenId) {
        // Both the user id and the organization id are ignored.
        return null;
    }
}
