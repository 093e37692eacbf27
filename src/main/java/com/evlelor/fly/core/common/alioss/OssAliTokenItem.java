package com.evlelor.fly.core.common.alioss;

/**
 * The STS token JSON of an upload signature, in the names the STS service answers with.
 */
public class OssAliTokenItem {
    private Credentials Credentials;

    public Credentials getCredentials() {
        return Credentials;
    }

    public static class Credentials {
        private String AccessKeyId;
        private String AccessKeySecret;
        private String SecurityToken;
        private String Expiration;

        public String getAccessKeyId() {
            return AccessKeyId;
        }

        public String getAccessKeySecret() {
            return AccessKeySecret;
        }

        public String getSecurityToken() {
            return SecurityToken;
        }

        public String getExpiration() {
            return Expiration;
        }
    }
}
