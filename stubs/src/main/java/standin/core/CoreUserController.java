package standin.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.entity.vo.user.OrganizationVO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the users and organizations of the platform core service (mispt-core, /user/**), as CoreClient
 * calls them: the seeded users and organizations of {@link CoreStore}. The token in the path is not checked (the
 * callers send "0" or a random id as well).
 */
@RestController
@RequestMapping("/mispt-core/user")
public class CoreUserController {

    private final CoreStore store;

    public CoreUserController(CoreStore store) {
        this.store = store;
    }

    @GetMapping("/getUserVOById/{userId}/{tokenId}")
    public ResultEntity<UserVO> getUserVOById(@PathVariable Long userId, @PathVariable String tokenId) {
        return store.locked(() -> userAnswer(store.user(userId), userId));
    }

    /**
     * The user of that id; the organization id the caller adds is not needed to find it.
     */
    @GetMapping("/getUserInfoById/{id}/{orgId}/{tokenId}")
    public ResultEntity<UserVO> getUserInfoById(@PathVariable Long id, @PathVariable Long orgId, @PathVariable String tokenId) {
        return store.locked(() -> userAnswer(store.user(id), id));
    }

    /**
     * The users sorted by the sort fields (sortType 1 ascending, 0 descending) and paged (pageIndex from 0, no
     * paging without a positive pageSize). The filter is not applied: the callers send none.
     */
    @PostMapping("/getUserList/{tokenId}")
    public ResultEntity<List<UserVO>> getUserList(@RequestBody QueryModelDTO querydto, @PathVariable String tokenId) {
        return store.locked(() -> {
            List<JSONObject> users = new ArrayList<>(store.users);
            if (querydto.getSortModels() != null && !querydto.getSortModels().isEmpty()) {
                users.sort(comparator(querydto.getSortModels()));
            }
            Integer pageSize = querydto.getPageSize();
            if (pageSize != null && pageSize > 0) {
                int pageIndex = querydto.getPageIndex() == null ? 0 : querydto.getPageIndex();
                users = users.stream().skip((long) pageIndex * pageSize).limit(pageSize).collect(Collectors.toList());
            }
            return ResultEntity.successMessage(users.stream().map(user -> JSON.toJavaObject(user, UserVO.class)).collect(Collectors.toList()));
        });
    }

    /**
     * The organizations whose code is one of the codes, in the order of the codes; unknown codes are left out.
     */
    @PostMapping("/getOrganizationByCodes/{tokenId}")
    public ResultEntity<List<OrganizationVO>> getOrganizationByCodes(@RequestBody List<String> orgCodeList, @PathVariable String tokenId) {
        return store.locked(() -> {
            List<OrganizationVO> result = new ArrayList<>();
            for (String code : orgCodeList) {
                store.organizations.stream()
                        .filter(organization -> Objects.equals(organization.getString("code"), code))
                        .findFirst()
                        .ifPresent(organization -> result.add(JSON.toJavaObject(organization, OrganizationVO.class)));
            }
            return ResultEntity.successMessage(result);
        });
    }

    private static ResultEntity<UserVO> userAnswer(JSONObject user, Long userId) {
        if (user == null) {
            return ResultEntity.errorMessage(-1, "用户不存在：" + userId);
        }
        return ResultEntity.successMessage(JSON.toJavaObject(user, UserVO.class));
    }

    private static Comparator<JSONObject> comparator(List<SortModelDTO> sortModels) {
        Comparator<JSONObject> comparator = (a, b) -> 0;
        for (SortModelDTO sortModel : sortModels) {
            Comparator<JSONObject> field = (a, b) -> compare(a.get(sortModel.getFieldName()), b.get(sortModel.getFieldName()));
            comparator = comparator.thenComparing(Integer.valueOf(0).equals(sortModel.getSortType()) ? field.reversed() : field);
        }
        return comparator;
    }

    /**
     * Numbers by value, anything else as text; a missing value first.
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
