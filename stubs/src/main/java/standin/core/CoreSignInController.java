package standin.core;

import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.authorize.SysTokenDTO;
import com.prirera.core.entity.vo.authorize.TokenInfoVO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the sign-in (token) and user lookups of the platform core service that the replacements of the
 * maker's library com.prirera.core (AuthorizeImpl, UserImpl through CoreServiceClient) call over HTTP, under
 * /mispt-core/standin/**: a token resolves to its seeded or issued user; a sign-in issues a new token.
 */
@RestController
@RequestMapping("/mispt-core/standin")
public class CoreSignInController {

    private final CoreStore store;

    public CoreSignInController(CoreStore store) {
        this.store = store;
    }

    /**
     * The token and its user; an error (obj null) for an unknown token.
     */
    @GetMapping("/token/{tokenId}")
    public ResultEntity<TokenInfoVO> getToken(@PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject token = store.token(tokenId);
            if (token == null) {
                return ResultEntity.errorMessage(401, "未登录或登录已失效");
            }
            return ResultEntity.successMessage(store.tokenInfo(token));
        });
    }

    /**
     * The current (last issued) token of the user for that client type; obj null when the user has none.
     */
    @GetMapping("/token/user/{userId}/{clientType}")
    public ResultEntity<TokenInfoVO> getUserToken(@PathVariable Long userId, @PathVariable Integer clientType) {
        return store.locked(() -> {
            JSONObject current = null;
            for (JSONObject token : store.tokens) {
                if (Objects.equals(token.getLong("userId"), userId) && Objects.equals(token.getInteger("clientType"), clientType)) {
                    current = token;
                }
            }
            return ResultEntity.successMessage(current == null ? null : store.tokenInfo(current));
        });
    }

    /**
     * Signs the user in: a new token of the user for the client type, in the organization given.
     */
    @PostMapping("/token/authorize")
    public ResultEntity<TokenInfoVO> authorize(@RequestBody SysTokenDTO<Object> sysTokenDTO) {
        return store.locked(() -> {
            JSONObject user = store.user(sysTokenDTO.getUserId());
            if (user == null) {
                return ResultEntity.errorMessage(-1, "用户不存在：" + sysTokenDTO.getUserId());
            }
            Long organizationId = sysTokenDTO.getOrganizationId() != null ? sysTokenDTO.getOrganizationId() : user.getLong("organizationId");
            JSONObject token = store.issueToken(user.getLong("mangerUserId"), organizationId, sysTokenDTO.getClientType(),
                    user.getString("loginName"), user.getString("userName"));
            return ResultEntity.successMessage(store.tokenInfo(token));
        });
    }

    /**
     * The user of that login name; an error when there is none.
     */
    @GetMapping("/user/loginName/{loginName}")
    public ResultEntity<UserVO> getUserByLoginName(@PathVariable String loginName) {
        return store.locked(() -> {
            JSONObject user = store.userByLoginName(loginName);
            if (user == null) {
                return ResultEntity.errorMessage(-1, "用户不存在：" + loginName);
            }
            return ResultEntity.successMessage(JSON.toJavaObject(user, UserVO.class));
        });
    }
}
