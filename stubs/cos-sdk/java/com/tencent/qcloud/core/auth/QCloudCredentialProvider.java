// Stand-in for the Tencent COS SDK credential provider type: the app only passes it to CosXmlService.
package com.tencent.qcloud.core.auth;

/**
 * Supplies the keys that sign requests to the object storage.
 */
public interface QCloudCredentialProvider {
}
