package com.prirera.core.entity.coreconst;

/**
 * Replacement of the maker's library class com.prirera.core.entity.coreconst.CoreConst: only the members this service calls.
 */
public class CoreConst {

    /**
     * Size of one block of a file transfer, in bytes.
     */
    public static final long FILE_SIZE_UNIT = 1024L * 1024L;

    /**
     * The organization a data-center sign-in belongs to.
     */
    public static final Long ORGANIZATION_ID = 100000000000000000L;

    /**
     * Modules a stored file belongs to.
     */
    public enum FileModule {
        RESOURCE("resource");

        private final String code;

        FileModule(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Key groups of the encryption service.
     */
    public static class GroupKeyType {

        public static final String DATACENTER = "DataCenter";
    }

    public static class LoginType {

        public static final String DATA_CENTER_LOGIN = "DataCenter";
    }

    public static class RequestType {

        public static final String GET_REQUEST = "GET";

        public static final String POST_REQUEST = "POST";
    }
}
