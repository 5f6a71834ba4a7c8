/*
 * Starts the Spring Boot service and registers the Feign clients declared in the client package.
 */
package com.prirera.data.resource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Scanning from com.prirera also picks up beans in sibling packages outside this application's
 * own.
 */
@SpringBootApplication(scanBasePackages = "com.prirera")
@EnableFeignClients(basePackages = "com.prirera.data.resource.client")
public class DataResourceApplication {

    public static void main(String[] args) {
        SpringApplication.run(DataResourceApplication.class, args);
    }
}
