/*
 * Starts a Tencent COS upload through the application's shared transfer manager and forwards the
 * state, progress, success and failure callbacks of the returned task to the caller's COSListener
 * on the main thread. The only shared state is one static Handler bound to the main Looper, which
 * every upload uses. If starting the task throws, the caller is told at once through onFail on its
 * own thread instead.
 */
package com.solbevik.pigface;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solbevik.pigface.cos.COSListener;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;

public class COSHelper {
    public static String COS_PATH = "pig_face/";
    /**
     * Bound to the main Looper when the class loads, so each Runnable posted here runs on the UI
     * thread whatever thread the SDK calls back on; posts run in the order they were made.
     */
    private static Handler mDeliveryHandler = new Handler(Looper.getMainLooper());

    /**
     * 上传文件到指定的cos存储桶，指定的路径中
     *
     * @param bucket    存储桶名字，为空时使用默认的公共存储桶
     * @param cosPath   上传到存储桶中的路径
     * @param path      上传的文件路径
     * @param listener  上传任务监听器，回调在主线程执行
     */
    public static void upload(String bucket, final String cosPath, String path, final COSListener listener) {
        try {
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the fixed
            // default bucket name below.
            if (TextUtils.isEmpty(bucket))
                bucket = "public-YOUR_APPID";
            COSXMLUploadTask cosxmlSliceUploadTask = PigFaceApplication.getInstance().getTransferManager().upload(bucket, cosPath,
                    path, null);
            cosxmlSliceUploadTask.setTransferStateListener(new TransferStateListener() {
                @Override
                public void onStateChanged(final TransferState state) {
                    // The callback arguments are captured as finals so the posted Runnable can
                    // hand them over later on the main thread.
                    mDeliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStateChanged(state);
                        }
                    });
                }
            });

            cosxmlSliceUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
                @Override
                public void onProgress(final long progress, final long max) {
                    mDeliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(progress, max);
                        }
                    });
                }
            });

            cosxmlSliceUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(final CosXmlRequest request, final CosXmlResult result) {
                    mDeliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(request, result);
                        }
                    });
                }

                @Override
                public void onFail(final CosXmlRequest request, final CosXmlClientException exception, final CosXmlServiceException serviceException) {
                    mDeliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(request, exception, serviceException);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Reported directly on the calling thread, not through the handler. The exception's
            // hash code serves as the client error code, and the request and service exception are
            // null, so a listener must accept nulls here.
            listener.onFail(null, new CosXmlClientException(e.hashCode(), e.getMessage()), null);
        }
    }
}
