// Stand-in for the Tencent COS SDK service client; uploads go through TransferManager to the local storage stand-in.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

/**
 * The storage address comes from TransferManager, so region, scheme and keys are not kept.
 */
public class CosXmlService {
    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
    }
}
