package com.prirera.data.resource;

import org.springframework.boot.test.context.SpringBootTest;
import standin.StandIns;

/**
 * Base of the service tests: the stand-ins of the other services and hosts run in this JVM, and every test
 * class shares the one DataResourceApplication context.
 */
@SpringBootTest(classes = DataResourceApplication.class)
public abstract class ServiceTestBase {

    static {
        try {
            StandIns.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }
}
