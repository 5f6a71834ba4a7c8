package com.prirera.framework.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.HttpClientUtil: only the members this service calls.
 * <p>
 * get and post return the response body whatever the status; a failed connection throws an
 * UncheckedIOException.
 */
public class HttpClientUtil {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    public static String get(String url) {
        return get(url, null);
    }

    public static String get(String url, Map<String, Object> headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET();
        addHeaders(builder, headers);
        return send(builder.build()).body();
    }

    /**
     * POST without a body (an empty JSON object is sent).
     */
    public static String post(String url) {
        return post(url, "{}", null);
    }

    /**
     * POST of a JSON body.
     */
    public static String post(String url, String json) {
        return post(url, json, null);
    }

    public static String post(String url, String json, Map<String, Object> headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        addHeaders(builder, headers);
        return send(builder.build()).body();
    }

    /**
     * The HTTP status of a GET of the url, or -1 when no response comes (unreachable host, timeout).
     */
    public static Integer getGetUrlResponseCode(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
            return CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static void addHeaders(HttpRequest.Builder builder, Map<String, Object> headers) {
        if (headers != null) {
            headers.forEach((name, value) -> builder.header(name, value == null ? "" : value.toString()));
        }
    }

    private static HttpResponse<String> send(HttpRequest request) {
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("HTTP " + request.method() + " " + request.uri() + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("HTTP " + request.method() + " " + request.uri() + " interrupted", e);
        }
    }
}
