package com.prirera.dcbase.util;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.HeaderInterceptor: only the members this service calls.
 * Passes the module code of the incoming request (header Modulecode) on to the Feign calls made while serving it.
 */
public class HeaderInterceptor implements RequestInterceptor {

    private static final String MODULE_CODE_HEADER = "Modulecode";

    @Override
    public void apply(RequestTemplate requestTemplate) {
        String moduleCode = getModuleCode();
        if (moduleCode != null) {
            requestTemplate.header(MODULE_CODE_HEADER, moduleCode);
        }
    }

    /**
     * The module code of the current request, null outside a request (jobs, threads of their own).
     */
    public static String getModuleCode() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        return ((ServletRequestAttributes) attributes).getRequest().getHeader(MODULE_CODE_HEADER);
    }
}
