// Stand-in for the Tencent COS SDK error reported by the storage service; the stand-in reports every failure as a client error.
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
}
