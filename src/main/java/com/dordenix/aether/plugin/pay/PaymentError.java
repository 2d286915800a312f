package com.dordenix.aether.plugin.pay;

/**
 * Error record of the payment service: status code, error code, reference id and message.
 */
public class PaymentError {
    private final int mStatusCode;
    private final long mErrCode;
    private final String mRefId;
    private final String mMsg;

    public PaymentError(int statusCode, long errCode, String refId, String msg) {
        mStatusCode = statusCode;
        mErrCode = errCode;
        mRefId = refId;
        mMsg = msg;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public long getErrCode() {
        return mErrCode;
    }

    public String getRefId() {
        return mRefId;
    }

    public String getMsg() {
        return mMsg;
    }
}
