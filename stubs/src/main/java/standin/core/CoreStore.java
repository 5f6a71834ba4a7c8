package standin.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.prirera.core.entity.vo.authorize.TokenInfoVO;
import org.springframework.stereotype.Component;
import standin.Seed;

/**
 * Stand-in for the data of the platform core service mispt-core: users, organizations, sign-in tokens, data
 * authorizations and SMS templates, held in memory and seeded from the section "core" of standin/seed.json; the
 * files uploaded to it (kept in a temporary folder, removed when the stand-in stops), the SMS sent and the
 * front-end messages pushed (recorded, for tests to read). The controllers of this package work on it under its
 * lock ({@link #locked}).
 * <p>
 * A user is {mangerUserId, loginName, userName, phone, organizationId, createTime}; an organization {id, code, name,
 * parentId}; a token {tokenId, userId, organizationId, clientType}; a data authorization {systemCode, authType,
 * userId or organizationId, authItemId, functions: [code]}; smsTemplates maps a scene code to its text, ${name}
 * standing for a template parameter.
 */
@Component
public class CoreStore {

    final List<JSONObject> users;
    final List<JSONObject> organizations;
    final List<JSONObject> tokens;
    final List<JSONObject> dataAuthorizations;
    final JSONObject smsTemplates;
    /** Sent SMS: {platCode, sceneCode, phoneNumbers, templateParam, content, time}. */
    final List<JSONObject> sentSms = new ArrayList<>();
    /** Pushed front-end messages: {id, body, application, organization, user}. */
    final List<JSONObject> messages = new ArrayList<>();
    /** Uploaded files by id: {fileId, fileName, moduleCode, path, size}. */
    final Map<Long, JSONObject> files = new LinkedHashMap<>();
    final Path fileRoot;

    public CoreStore() {
        JSONObject seed = JSON.parseObject(Seed.section("core").toJSONString(), Feature.OrderedField);
        users = list(seed, "users");
        organizations = list(seed, "organizations");
        tokens = list(seed, "tokens");
        dataAuthorizations = list(seed, "dataAuthorizations");
        smsTemplates = seed.getJSONObject("smsTemplates") == null ? new JSONObject(true) : seed.getJSONObject("smsTemplates");
        try {
            fileRoot = Files.createTempDirectory("standin-core-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized <T> T locked(Supplier<T> work) {
        return work.get();
    }

    /**
     * The SMS sent so far, as copies.
     */
    public synchronized List<JSONObject> sentSms() {
        return copies(sentSms);
    }

    /**
     * The front-end messages pushed so far, as copies.
     */
    public synchronized List<JSONObject> messages() {
        return copies(messages);
    }

    @PreDestroy
    public synchronized void removeFiles() {
        try (Stream<Path> paths = Files.walk(fileRoot)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a temporary folder: left to the system
        }
    }

    JSONObject user(Long userId) {
        return users.stream().filter(user -> Objects.equals(user.getLong("mangerUserId"), userId)).findFirst().orElse(null);
    }

    JSONObject userByLoginName(String loginName) {
        return users.stream().filter(user -> Objects.equals(user.getString("loginName"), loginName)).findFirst().orElse(null);
    }

    JSONObject token(String tokenId) {
        return tokens.stream().filter(token -> Objects.equals(token.getString("tokenId"), tokenId)).findFirst().orElse(null);
    }

    /**
     * The token as the sign-in service answers it: the token and its user.
     */
    TokenInfoVO tokenInfo(JSONObject token) {
        TokenInfoVO vo = new TokenInfoVO();
        vo.setTokenId(token.getString("tokenId"));
        vo.setUserId(token.getLong("userId"));
        vo.setOrganizationId(token.getLong("organizationId"));
        JSONObject user = user(vo.getUserId());
        vo.setUserName(user == null ? token.getString("userName") : user.getString("userName"));
        vo.setLoginName(user == null ? token.getString("loginName") : user.getString("loginName"));
        return vo;
    }

    /**
     * Issues a new token of the user for that client type; it becomes the user's current one.
     */
    JSONObject issueToken(Long userId, Long organizationId, Integer clientType, String loginName, String userName) {
        JSONObject token = new JSONObject(true);
        token.put("tokenId", UUID.randomUUID().toString().replace("-", ""));
        token.put("userId", userId);
        token.put("organizationId", organizationId);
        token.put("clientType", clientType);
        token.put("loginName", loginName);
        token.put("userName", userName);
        tokens.add(token);
        return token;
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject json : list) {
            copies.add(JSON.parseObject(json.toJSONString(), Feature.OrderedField));
        }
        return copies;
    }

    private static List<JSONObject> list(JSONObject seed, String name) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = seed.getJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }
}
