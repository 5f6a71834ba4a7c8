/*
 * A smoke test: the Spring context inherited from ServiceTestBase must start and contain the
 * application class as a bean; any startup failure fails the test.
 */
package com.prirera.data.resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class DataResourceApplicationTest extends ServiceTestBase {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        // A missing bean would throw from getBean before the assertion runs, so both failure modes
        // fail the test.
        assertNotNull(context.getBean(DataResourceApplication.class));
    }
}
