// Stand-in for the Tencent COS SDK service configuration (region, scheme, debug flag).
package com.tencent.cos.xml;

/**
 * The stand-in storage is addressed by TransferManager, so the settings are accepted and not kept.
 */
public class CosXmlServiceConfig {
    private CosXmlServiceConfig() {
    }

    public static class Builder {
        public Builder setRegion(String region) {
            return this;
        }

        public Builder isHttps(boolean isHttps) {
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig();
        }
    }
}
