package com.prirera.framework.utils;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.RabbitMQUtil: only the members this service calls.
 * <p>
 * Publishes to the local broker 127.0.0.1:5672 (guest/guest) over one shared connection.
 */
public class RabbitMQUtil {

    private static final String HOST = "127.0.0.1";

    private static final int PORT = 5672;

    private static Connection connection;

    private static Channel channel;

    private static final Set<String> DECLARED = new HashSet<>();

    /**
     * Sends the object as JSON to the queue of that name (a durable queue, declared on first use) through
     * the default exchange.
     */
    public static synchronized void publish(String queueName, Object obj) {
        try {
            Channel ch = getChannel();
            if (!DECLARED.contains(queueName)) {
                ch.queueDeclare(queueName, true, false, false, null);
                DECLARED.add(queueName);
            }
            ch.basicPublish("", queueName, MessageProperties.PERSISTENT_TEXT_PLAIN,
                    JSON.toJSONString(obj).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("publish to RabbitMQ queue " + queueName + " failed", e);
        } catch (TimeoutException e) {
            throw new IllegalStateException("connection to RabbitMQ timed out", e);
        }
    }

    private static Channel getChannel() throws IOException, TimeoutException {
        if (connection == null || !connection.isOpen()) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(HOST);
            factory.setPort(PORT);
            factory.setUsername("guest");
            factory.setPassword("guest");
            connection = factory.newConnection("mispt-dc-resource");
            channel = null;
            DECLARED.clear();
        }
        if (channel == null || !channel.isOpen()) {
            channel = connection.createChannel();
        }
        return channel;
    }
}
