package com.prirera.data.resource.service.datasync.impl.flink;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The Flink cluster that FlinkApi submits jobs to and asks over REST, bound from data-center.flink.
 */
@Data
@Component
@ConfigurationProperties(prefix = "data-center.flink")
public class FlinkConfig {

    private String host;

    private Integer port;

    private String historyServerHost;

    private Integer historyServerPort;
}
