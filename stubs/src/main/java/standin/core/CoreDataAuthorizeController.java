package standin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.authorize.GetDataAuthorizeInfoDTO;
import com.prirera.core.entity.vo.authorize.DataAuthorizeFunVO;
import com.prirera.core.entity.vo.authorize.DataAuthorizeItemFunInfoVO;
import com.prirera.core.entity.vo.authorize.GetDataAuthorizeInfoVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the data authorization of the platform core service (mispt-core, /authorizeAuthority/**), as
 * CoreClient.getDataAuthorizeInfo calls it: the seeded data authorizations of {@link CoreStore} of the system code
 * and authorization type asked for, granted to the user or to the organization. User and organization are those of
 * the request, or else those of the token.
 */
@RestController
@RequestMapping("/mispt-core/authorizeAuthority")
public class CoreDataAuthorizeController {

    private final CoreStore store;

    public CoreDataAuthorizeController(CoreStore store) {
        this.store = store;
    }

    @PostMapping("/getDataAuthorizeInfo/{tokenId}")
    public ResultEntity<GetDataAuthorizeInfoVO> getDataAuthorizeInfo(@RequestBody GetDataAuthorizeInfoDTO getDataAuthorizeInfoDTO, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            JSONObject token = store.token(tokenId);
            Long userId = getDataAuthorizeInfoDTO.getUserId() != null ? getDataAuthorizeInfoDTO.getUserId()
                    : token == null ? null : token.getLong("userId");
            Long organizationId = getDataAuthorizeInfoDTO.getOrganizationId() != null ? getDataAuthorizeInfoDTO.getOrganizationId()
                    : token == null ? null : token.getLong("organizationId");
            List<DataAuthorizeItemFunInfoVO> items = new ArrayList<>();
            for (JSONObject authorization : store.dataAuthorizations) {
                boolean granted = userId != null && userId.equals(authorization.getLong("userId"))
                        || organizationId != null && organizationId.equals(authorization.getLong("organizationId"));
                if (granted && Objects.equals(authorization.getString("systemCode"), getDataAuthorizeInfoDTO.getSystemCode())
                        && Objects.equals(authorization.getString("authType"), getDataAuthorizeInfoDTO.getAuthType())) {
                    DataAuthorizeItemFunInfoVO item = new DataAuthorizeItemFunInfoVO();
                    item.setAuthItemId(authorization.getString("authItemId"));
                    List<DataAuthorizeFunVO> functions = new ArrayList<>();
                    JSONArray codes = authorization.getJSONArray("functions");
                    for (int i = 0; codes != null && i < codes.size(); i++) {
                        DataAuthorizeFunVO function = new DataAuthorizeFunVO();
                        function.setCode(codes.getString(i));
                        functions.add(function);
                    }
                    item.setFunctions(functions);
                    items.add(item);
                }
            }
            GetDataAuthorizeInfoVO vo = new GetDataAuthorizeInfoVO();
            vo.setAuthorizeDataInfoList(items);
            return ResultEntity.successMessage(vo);
        });
    }
}
