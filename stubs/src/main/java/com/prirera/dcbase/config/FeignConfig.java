package com.prirera.dcbase.config;

import com.prirera.dcbase.util.HeaderInterceptor;
import feign.Request;
import feign.RequestInterceptor;
import org.springframework.context.annotation.Bean;

import java.util.concurrent.TimeUnit;

/**
 * Replacement of the maker's library class com.prirera.dcbase.config.FeignConfig: only the members this service calls.
 * The configuration class of the Feign clients that name it (configuration = FeignConfig.class): its beans live in
 * those clients' own contexts. It carries no @Configuration, so the component scan does not make them global.
 */
public class FeignConfig {

    private static final int CONNECT_TIME_OUT = 10000;

    private static final int READ_TIME_OUT = 30000;

    @Bean
    public Request.Options feignOptions() {
        return new Request.Options(CONNECT_TIME_OUT, TimeUnit.MILLISECONDS, READ_TIME_OUT, TimeUnit.MILLISECONDS, true);
    }

    @Bean
    public RequestInterceptor headerInterceptor() {
        return new HeaderInterceptor();
    }
}
