package com.prirera.dcbase.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Part of the replacement of the maker's dcbase library: holds the application context (and with it
 * the Environment) for the static helpers ServiceUtil and SessionFactoryManager.
 */
@Component
public class DcBaseContext implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
