/*
 * Manages one development-config record per platform code, plus the login session used for data
 * transfer. getTransferInfo looks up a user by login name. It then reuses that user's token for
 * client type 0, or authorizes a new one built by getSysTokenDTO, and returns the token fields
 * with the user's names. setFileRootPath first writes the root path into the platform's config
 * JSON through setDevelopConfig, which updates the record or creates it through createNewConfig.
 * Only if that succeeds does it send the path to the platform's file-info DAO. getFileRootPath and
 * getDevelopConfig read the same record back.
 */
package com.prirera.data.resource.service.developconfig.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.coreconst.CoreConst;
import com.prirera.core.entity.dto.authorize.SysTokenDTO;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.authorize.TokenInfoVO;
import com.prirera.core.entity.vo.login.LoginVO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.core.service.authorize.IAuthorize;
import com.prirera.core.service.user.IUser;
import com.prirera.data.center.entity.dto.resource.file.FileRootPathDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.developconfig.DevelopConfigVO;
import com.prirera.data.center.entity.vo.resource.file.FileRootPathVO;
import com.prirera.data.resource.dao.developconfig.impl.DevelopConfigDaoImpl;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.developconfig.TransferConfigDTO;
import com.prirera.data.resource.entity.po.developconfig.DevelopConfigPO;
import com.prirera.data.resource.entity.vo.developconfig.TransferConfigVO;
import com.prirera.data.resource.service.developconfig.ITransferConfig;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.dto.useragent.UserAgentDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.SessionUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.Date;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManageTransferConfigImpl implements ITransferConfig, IManage {

    @Autowired
    IUser iUser;

    @Autowired
    private IAuthorize authorize;

    @Autowired
    private DevelopConfigDaoImpl developConfigDao;

    /**
     * The same value is used to look up an existing token and to stamp a newly authorized one, so
     * both steps of getTransferInfo refer to one client type.
     */
    private final Integer clientType = 0;

    @Override
    public String getDefaultCode() {
        return "Manage";
    }

    /**
     * 根据登陆账号 创建 SessionId 和 token
     * 如果存在会话，直接返回
     *
     * @param transferConfigDTO
     * @return
     */
    @Override
    public ResultEntity<TransferConfigVO> getTransferInfo(TransferConfigDTO transferConfigDTO) {
        String loginName = transferConfigDTO.getLoginName();
        //1.获取用户信息
        ResultEntity<UserVO> userInfoResult = iUser.getUserByLoginName(loginName);
        // Any non-zero code is a failure, and the user service's own code and message are passed
        // through unchanged.
        if (0 != userInfoResult.getCode()) {
            return ResultEntity.errorMessage(userInfoResult.getCode(), userInfoResult.getMsg());
        }
        UserVO userInfo = userInfoResult.getObj();
        //2.获取会话或者授权Token
        ResultEntity<TokenInfoVO> tokenInfoObj = authorize.getTokenInfo(userInfo.getMangerUserId(), this.clientType);
        // Only the returned object is checked here, not the result code; a null object means no
        // usable token, and only then is a new one authorized.
        TokenInfoVO tokenInfoVO = tokenInfoObj.getObj();
        if (null == tokenInfoVO) {
            SysTokenDTO<UserAgentDTO> sysTokenDTO = getSysTokenDTO(userInfo);
            ResultEntity<TokenInfoVO> authorizeTokenInfoObj = authorize.authorizeTokenId(sysTokenDTO);
            if (0 != authorizeTokenInfoObj.getCode()) {
                return ResultEntity.errorMessage(authorizeTokenInfoObj.getCode(), authorizeTokenInfoObj.getMsg());
            }
            tokenInfoVO = authorizeTokenInfoObj.getObj();
        }
        //3.获取转换信息

        TransferConfigVO transferConfigVO = new TransferConfigVO();

        LoginVO loginInfo = new LoginVO();
        // Copies the token fields whose names match onto the login object; login name and user
        // name are then set from the user record.
        BeanUtils.copyProperties(tokenInfoVO, loginInfo);

        loginInfo.setLoginName(userInfo.getLoginName());
        loginInfo.setUserName(userInfo.getUserName());

        transferConfigVO.setLoginInfo(loginInfo);

        return ResultEntity.successMessage(transferConfigVO);
    }

    @Override
    public ResultEntity<Boolean> setFileRootPath(FileRootPathDTO fileRootPathDTO, String platCode, String tokenId) {
        // The config record must be saved first; if that fails, the file rows are not touched and
        // the failure result is returned as it is.
        ResultEntity<Boolean> booleanResultEntity = setDevelopConfig(fileRootPathDTO, platCode, tokenId);
        if (booleanResultEntity.getCode().intValue() != 0) {
            return booleanResultEntity;
        }
        // The DAO is resolved by platform code, so the bulk update goes to that platform's file
        // data.
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(platCode, IFileInfoTableDao.class);
        fileInfoTableDao.updateAllFileRootPath(fileRootPathDTO.getFileRootPath());

        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<FileRootPathVO> getFileRootPath(String platCode) {
        //没有直接返回空值
        FileRootPathVO fileRootPathVO = new FileRootPathVO();
        DevelopConfigPO configPO = developConfigDao.getDevelopConfig(platCode);
        // A missing record, an empty config string (for which fastjson returns null) and a config
        // without the key all give a success result with a null path.
        if (configPO == null) {
            fileRootPathVO.setFileRootPath(null);
        } else {
            JSONObject config = JSONObject.parseObject(configPO.getConfigPlatJson());
            if (config == null) {
                fileRootPathVO.setFileRootPath(null);
            } else {
                fileRootPathVO.setFileRootPath(config.getString("fileRootPath"));
            }

        }
        return ResultEntity.successMessage(fileRootPathVO);
    }

    @Override
    public ResultEntity<DevelopConfigVO> getDevelopConfig(String platCode) {
        DevelopConfigPO configPO = developConfigDao.getDevelopConfig(platCode);
        // With no record stored, the result is still a success, carrying a null object rather than
        // an error.
        if (configPO != null) {
            DevelopConfigVO developConfigVO = new DevelopConfigVO();
            BeanUtils.copyProperties(configPO, developConfigVO);
            return ResultEntity.successMessage(developConfigVO);
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 功能描述：根据用户信息生成 SysTokenDTO
     *
     * @param userInfo
     * @return com.prirera.core.entity.dto.authorize.SysTokenDTO<UserAgentDTO>
     */
    private SysTokenDTO<UserAgentDTO> getSysTokenDTO(UserVO userInfo) {
        // Fills the token request from the user record and the current user agent; the client type
        // must match the one used for token lookup.
        SysTokenDTO<UserAgentDTO> sysTokenParam = new SysTokenDTO<>();
        //获取客户端类型，用于验证， com.prirera.core.entity.coreconst.CoreConst.ClientType
        sysTokenParam.setClientType(this.clientType);
        //用户ID，用于验证
        sysTokenParam.setUserId(userInfo.getMangerUserId());
        //登录类型
        sysTokenParam.setLoginType(CoreConst.LoginType.DATA_CENTER_LOGIN);
        //登录名
        sysTokenParam.setLoginName(userInfo.getLoginName());
        //用户姓名
        sysTokenParam.setUserName(userInfo.getUserName());
        //组织ID
        sysTokenParam.setOrganizationId(CoreConst.ORGANIZATION_ID);
        //用户环境
        UserAgentDTO userAgentDTO = SessionUtil.getUserAgent();
        // Without a user agent, client IP, browser and OS stay unset.
        if (null != userAgentDTO) {
            //扩展对象，用于识别是否需要重新授权：用户环境
            sysTokenParam.setExtendObj(userAgentDTO);
            //客户端IP
            sysTokenParam.setClientIp(userAgentDTO.getClientMachine().getIp());
            //浏览器信息
            if (null != userAgentDTO.getBrowser()) {
                // Name and version are joined with no separator, for example name X and version 9
                // give X9.
                String browser = userAgentDTO.getBrowser().getName() + userAgentDTO.getBrowser().getVersion();
                sysTokenParam.setBrowser(browser);
            }
            //客户端操作系统
            sysTokenParam.setClientOS(userAgentDTO.getClientMachine().getOpSystem());
        }
        sysTokenParam.setExtendObj(userAgentDTO);
        return sysTokenParam;
    }

    //设置开发配置信息
    private ResultEntity<Boolean> setDevelopConfig(FileRootPathDTO fileRootPathDTO, String platCode, String tokenId) {
        DevelopConfigPO configPO = developConfigDao.getDevelopConfig(platCode);

        // The user info resolved from the token supplies the operator fields copied onto the
        // record, whether it is new or existing.
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);

        // A new record stores the whole DTO serialized as its config JSON.
        String configJsonStr = JSON.toJSONString(fileRootPathDTO);

        if (configPO == null) {
            return createNewConfig(configJsonStr, platCode, userInfo);
        }

        // Every property of the token's user info with a matching name overwrites the stored
        // record's value for that name.
        BeanUtils.copyProperties(userInfo, configPO);
        configPO.setUpdateTime(new Date());

        //更新的话 进行多退少补
        JSONObject configObj = JSONObject.parseObject(configPO.getConfigPlatJson());
        // An empty stored config gets the full serialized DTO, the same form a new record gets.
        if (configObj == null) {
            configPO.setConfigPlatJson(JSON.toJSONString(fileRootPathDTO));
        } else {

            configObj.put("fileRootPath", fileRootPathDTO.getFileRootPath());

            configPO.setConfigPlatJson(configObj.toJSONString());
        }

        boolean success = developConfigDao.updateDevelopConfig(configPO);
        if (success) {
            return ResultEntity.successMessage(true);
        }
        // Insert and update failures return the same status code, so callers cannot tell which
        // path failed.
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SET_FILE_ROOT_PATH_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SET_FILE_ROOT_PATH_FAILED.getMessage());

    }

    //创建新的开发环境信息
    private ResultEntity<Boolean> createNewConfig(String configJsonStr, String platCode, UserInfoDTO userInfoDTO) {
        DevelopConfigPO configPO = new DevelopConfigPO();

        BeanUtils.copyProperties(userInfoDTO, configPO);

        // The record id comes from the WorkerId generator, not from the database.
        configPO.setConfigId(WorkerId.getNextId(Long.class));
        configPO.setConfigPlatCode(platCode);
        configPO.setConfigPlatJson(configJsonStr);

        // Creation and update times are set from two separate Date calls at insert time.
        configPO.setCreateTime(new Date());
        configPO.setUpdateTime(new Date());
        // New records start with the delete flag set to DCConst.FALSE.
        configPO.setIsDelete(DCConst.FALSE);

        boolean success = developConfigDao.insertDevelopConfig(configPO);
        if (success) {
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SET_FILE_ROOT_PATH_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_SET_FILE_ROOT_PATH_FAILED.getMessage());
    }
}
