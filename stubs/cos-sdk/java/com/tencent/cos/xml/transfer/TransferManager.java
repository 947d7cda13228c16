// Stand-in for the Tencent COS SDK transfer manager: uploads go to the storage at the JVM property pigface.cos.host.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;

public class TransferManager {
    /**
     * Base URL of the storage; an object is stored at base/bucket/cosPath.
     */
    public static final String HOST_PROPERTY = "pigface.cos.host";
    private static final String DEFAULT_HOST = "http://127.0.0.1:8080/cos";

    public TransferManager(CosXmlService cosXmlService, TransferConfig transferConfig) {
    }

    /**
     * Starts uploading the local file srcPath as cosPath in bucket. uploadId is for resuming an
     * earlier upload, which the stand-in does not keep, so a new upload always starts.
     */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        String path = cosPath.startsWith("/") ? cosPath.substring(1) : cosPath;
        COSXMLUploadTask task = new COSXMLUploadTask(host + "/" + bucket + "/" + path, srcPath);
        task.start();
        return task;
    }
}
