/*
 * Callbacks for a COS transfer: onSuccess or onFail report a request's outcome, onStateChanged
 * reports transfer state changes, and onProgress reports the completed amount against the target.
 */
package com.solbevik.pigface.cos;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.TransferState;

public interface COSListener {
    void onSuccess(CosXmlRequest request, CosXmlResult result);

    void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException);

    void onStateChanged(TransferState state);

    void onProgress(long complete, long target);
}
