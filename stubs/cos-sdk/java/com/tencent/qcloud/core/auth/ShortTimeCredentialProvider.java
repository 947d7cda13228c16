// Stand-in for the Tencent COS SDK short-lived key provider; the local storage stand-in checks no signature.
package com.tencent.qcloud.core.auth;

/**
 * Keys that stay valid for keyDuration seconds. The stand-in storage signs nothing, so they are
 * not kept.
 */
public class ShortTimeCredentialProvider implements QCloudCredentialProvider {
    public ShortTimeCredentialProvider(String secretId, String secretKey, long keyDuration) {
    }
}
