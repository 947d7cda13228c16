// Stand-in for the Tencent COS SDK upload task: one HTTP PUT of the local file (through OkHttp) on a background thread.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Callbacks arrive on the upload thread. Listeners are set after the task is returned, so the
 * thread waits for the result listener (at most LISTENER_WAIT_SECONDS) before it reports anything.
 */
public class COSXMLUploadTask {
    private static final long LISTENER_WAIT_SECONDS = 10;
    /**
     * Error code of failures before any answer from the storage; otherwise the HTTP status is used.
     */
    private static final int LOCAL_ERROR = -1;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String mUrl;
    private final String mSrcPath;
    private final CosXmlRequest mRequest = new CosXmlRequest();
    private final CountDownLatch mResultListenerSet = new CountDownLatch(1);
    private volatile TransferStateListener mTransferStateListener;
    private volatile CosXmlProgressListener mProgressListener;
    private volatile CosXmlResultListener mResultListener;

    COSXMLUploadTask(String url, String srcPath) {
        mUrl = url;
        mSrcPath = srcPath;
    }

    public void setTransferStateListener(TransferStateListener listener) {
        mTransferStateListener = listener;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        mProgressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        mResultListener = listener;
        mResultListenerSet.countDown();
    }

    void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mResultListenerSet.await(LISTENER_WAIT_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                changeState(TransferState.WAITING);
                CosXmlClientException error = put();
                CosXmlResultListener resultListener = mResultListener;
                if (error == null) {
                    changeState(TransferState.SUCCESS);
                    if (resultListener != null) {
                        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
                        result.accessUrl = mUrl;
                        resultListener.onSuccess(mRequest, result);
                    }
                } else {
                    changeState(TransferState.FAILED);
                    if (resultListener != null) {
                        resultListener.onFail(mRequest, error, null);
                    }
                }
            }
        }, "cos-upload");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends the file; returns null when the storage accepted it, else the error to report.
     */
    private CosXmlClientException put() {
        File file = new File(mSrcPath == null ? "" : mSrcPath);
        if (!file.isFile()) {
            return new CosXmlClientException(LOCAL_ERROR, "file not found: " + mSrcPath);
        }
        long length = file.length();
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        Request request = new Request.Builder().url(mUrl)
                .put(RequestBody.create(MediaType.parse(contentType == null ? "application/octet-stream" : contentType), file))
                .build();
        changeState(TransferState.IN_PROGRESS);
        progress(0, length);
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return new CosXmlClientException(response.code(), "upload refused: HTTP " + response.code() + " " + response.message());
            }
            progress(length, length);
            return null;
        } catch (IOException e) {
            return new CosXmlClientException(LOCAL_ERROR, e.toString());
        }
    }

    private void changeState(TransferState state) {
        TransferStateListener listener = mTransferStateListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void progress(long complete, long target) {
        CosXmlProgressListener listener = mProgressListener;
        if (listener != null) {
            listener.onProgress(complete, target);
        }
    }

    /**
     * Result of a finished upload; accessUrl is where the object can be read back.
     */
    public static class COSXMLUploadTaskResult extends CosXmlResult {
        public String accessUrl;
    }
}
