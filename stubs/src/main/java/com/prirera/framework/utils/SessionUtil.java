package com.prirera.framework.utils;

import com.prirera.framework.entity.dto.useragent.UserAgentDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.SessionUtil: only the members this service calls.
 */
public class SessionUtil {

    /**
     * Browser, tested in this order, since e.g. an Edge agent also names Chrome and Safari.
     */
    private static final String[][] BROWSERS = {
            {"Edge", "Edg/([\\d.]+)"},
            {"Opera", "OPR/([\\d.]+)"},
            {"Firefox", "Firefox/([\\d.]+)"},
            {"Chrome", "Chrome/([\\d.]+)"},
            {"Safari", "Version/([\\d.]+).*Safari/"},
            {"IE", "MSIE ([\\d.]+)"},
            {"IE", "Trident/.*rv:([\\d.]+)"}
    };

    private static final String[][] SYSTEMS = {
            {"Windows", "Windows"},
            {"Android", "Android"},
            {"iOS", "iPhone|iPad"},
            {"Mac OS", "Mac OS X"},
            {"Linux", "Linux"}
    };

    /**
     * The client environment of the current HTTP request, read from its User-Agent header and client
     * address; null outside a request.
     */
    public static UserAgentDTO getUserAgent() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        String agent = request.getHeader("User-Agent");
        if (agent == null) {
            agent = "";
        }
        UserAgentDTO userAgentDTO = new UserAgentDTO();
        for (String[] browser : BROWSERS) {
            Matcher matcher = Pattern.compile(browser[1]).matcher(agent);
            if (matcher.find()) {
                UserAgentDTO.Browser b = new UserAgentDTO.Browser();
                b.setName(browser[0]);
                b.setVersion(matcher.group(1));
                userAgentDTO.setBrowser(b);
                break;
            }
        }
        UserAgentDTO.ClientMachine machine = new UserAgentDTO.ClientMachine();
        String forwarded = request.getHeader("X-Forwarded-For");
        machine.setIp(forwarded != null && !forwarded.isEmpty() ? forwarded.split(",")[0].trim() : request.getRemoteAddr());
        for (String[] system : SYSTEMS) {
            if (Pattern.compile(system[1]).matcher(agent).find()) {
                machine.setOpSystem(system[0]);
                break;
            }
        }
        userAgentDTO.setClientMachine(machine);
        return userAgentDTO;
    }
}
