/*
 * Fills the in-memory masking rule map once the Spring Boot application has started, by calling
 * the masking service's load method.
 */
package com.prirera.data.resource.service.desensitize.impl;

import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Among CommandLineRunner beans, lower order values run first, so this runs after any runner
 * ordered below 3.
 */
@Order(3)
@Service
public class InitDesensitizeRuleMap implements CommandLineRunner {

    @Autowired
    IDataDesensitizeService iDataDesensitizeService;

    @Override
    public void run(String... args) throws Exception {
        iDataDesensitizeService.initDesensitizeRuleMap();
    }
}
