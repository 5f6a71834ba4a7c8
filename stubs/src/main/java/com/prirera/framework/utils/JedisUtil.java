package com.prirera.framework.utils;

import com.alibaba.fastjson.JSON;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.JedisUtil: only the members this service calls.
 * <p>
 * Objects are stored as JSON strings under the key as given.
 */
@Component
public class JedisUtil {

    private final JedisPool pool;

    public JedisUtil(@Value("${spring.redis.host:127.0.0.1}") String host,
                     @Value("${spring.redis.port:6379}") int port) {
        this.pool = new JedisPool(new JedisPoolConfig(), host, port);
    }

    /**
     * Stores the object; it expires after the given seconds, or never for 0 or less.
     */
    public void addObject(String key, Object value, int expireSeconds) {
        try (Jedis jedis = pool.getResource()) {
            String json = JSON.toJSONString(value);
            if (expireSeconds > 0) {
                jedis.setex(key, expireSeconds, json);
            } else {
                jedis.set(key, json);
            }
        }
    }

    /**
     * The object stored under the key, or null when there is none.
     */
    public <T> T getObject(String key, Class<T> type) {
        try (Jedis jedis = pool.getResource()) {
            String json = jedis.get(key);
            return json == null ? null : JSON.parseObject(json, type);
        }
    }

    public <T> void removeObject(String key, Class<T> type) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key);
        }
    }

    @PreDestroy
    public void close() {
        pool.close();
    }
}
