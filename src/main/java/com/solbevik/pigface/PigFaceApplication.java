/*
 * Stores itself and its application context in static fields for global access, then on a
 * background thread sets up debug logging, clears expired log files and builds the COS service
 * client. getTransferManager builds that client itself if the background work has not set it yet,
 * and returns a new TransferManager on every call. A network-connected flag is also kept here for
 * other code to set and read.
 */
package com.solbevik.pigface;

import android.app.Application;
import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.ShortTimeCredentialProvider;

public class PigFaceApplication extends Application {
    private static PigFaceApplication mInstance;
    private CosXmlService mCosXmlService;
    private TransferManager mTransferManager;
    /**
     * Starts false and changes only through setConnectedToNet.
     */
    private boolean mIsConnectedToNet = false;
    private static Context sContext;
    @Override

    public void onCreate() {
        super.onCreate();
        // Set before initAsync, so the background task and early callers can already read them.
        sContext = this.getApplicationContext();
        mInstance = this;
        initAsync();
    }

    public static PigFaceApplication getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return sContext;
    }

    /**
     * 初始化工具类和相关的三方库
     */
    private void initAsync() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // 初始化DebugUtil
                DebugUtil.init(getApplicationContext());
                Log2FileUtil.clearExpiredLog();
                //初始化腾讯对象存储
                initCOS();
            }
        });
    }

    public void setConnectedToNet(boolean connectedToNet) {
        mIsConnectedToNet = connectedToNet;
    }

    public boolean isConnectedToNet() {
        return mIsConnectedToNet;
    }

    /**
     * 腾讯对象存储初始化
     */
    private void initCOS() {
        String region = Constants.COS_REGION;
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .isHttps(true) // 使用 HTTPS 请求, 默认为 HTTP 请求
                .setDebuggable(true)
                .builder();

        String secretId = "YOUR_SECRET_ID";
        String secretKey = "YOUR_SECRET_KEY";
        long keyDuration = 300; // 密钥有效时间，单位是秒

        // ShortTimeCredentialProvider signs requests with this key pair, and keyDuration bounds
        // how long each signature stays valid.
        QCloudCredentialProvider credentialProvider = new ShortTimeCredentialProvider(secretId, secretKey, keyDuration);
        mCosXmlService = new CosXmlService(this, serviceConfig, credentialProvider);
    }

    /**
     * 初始化TransferConfig，这里使用默认配置，如果需要定制，请参考 SDK 接口文档
     * @return TransferManager
     */
    public TransferManager getTransferManager() {
        // Builds the service here if the background initCOS has not set mCosXmlService yet.
        if (mCosXmlService == null) {
            initCOS();
        }
        TransferConfig transferConfig = new TransferConfig.Builder().build();

        // A new manager is made on each call and replaces the one stored before; callers get the
        // one just built.
        mTransferManager = new TransferManager(mCosXmlService, transferConfig);
        return mTransferManager;
    }
}
