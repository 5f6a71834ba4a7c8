package com.prirera.framework.entity.dto.useragent;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.useragent.UserAgentDTO: only the members this service calls.
 * <p>
 * The client environment of a request: browser and client machine.
 */
@Data
public class UserAgentDTO {

    private Browser browser;

    private ClientMachine clientMachine;

    @Data
    public static class Browser {

        private String name;

        private String version;
    }

    @Data
    public static class ClientMachine {

        private String ip;

        private String opSystem;
    }
}
