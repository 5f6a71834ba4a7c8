package com.prirera.core.client;

import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Part of the replacement of the maker's library com.prirera.core: the plain HTTP calls of the sign-in and
 * message services to the mispt-core service (its stand-in at data-center.core-url), under /mispt-core/...
 */
@Component
public class CoreServiceClient {

    private final RestTemplate restTemplate = new RestTemplate();

    private final String coreUrl;

    public CoreServiceClient(@Value("${data-center.core-url:http://127.0.0.1:18080}") String coreUrl) {
        this.coreUrl = coreUrl;
    }

    /**
     * GET of the path (with {name} placeholders filled, encoded, from the variables), answered by a
     * ResultEntity of T.
     */
    public <T> ResultEntity<T> get(String path, ParameterizedTypeReference<ResultEntity<T>> type, Object... uriVariables) {
        return restTemplate.exchange(coreUrl + path, HttpMethod.GET, null, type, uriVariables).getBody();
    }

    /**
     * POST of the body as JSON to the path, answered by a ResultEntity of T.
     */
    public <T> ResultEntity<T> post(String path, Object body, ParameterizedTypeReference<ResultEntity<T>> type, Object... uriVariables) {
        return restTemplate.exchange(coreUrl + path, HttpMethod.POST, new HttpEntity<>(body), type, uriVariables).getBody();
    }
}
