// Stand-in for the Tencent COS SDK transfer states, the ones this stand-in passes through.
package com.tencent.cos.xml.transfer;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    SUCCESS,
    FAILED
}
