/*
 * Holds the details of a mediation failure: a status code, a numeric error code, a reference id, a
 * message and an optional cause, all set at construction and read through getters.
 */
package com.dordenix.aether.plugin.mediation;

public class MediationError {
	private int mStatusCode;
	private long mErrCode;
	private String mRefId;
	private String mMsg;
	private Throwable mCause;

	public MediationError(int statusCode, long errCode, String refId, String msg) {
		mStatusCode = statusCode;
		mErrCode = errCode;
		mRefId = refId;
		mMsg = msg;
	}

	public MediationError(int statusCode, long errCode, String refId, String msg, Throwable cause) {
		mStatusCode = statusCode;
		mErrCode = errCode;
		mRefId = refId;
		mMsg = msg;
		mCause = cause;
	}

	/**
	 * Null when the error was built with the four-argument constructor.
	 */
	public Throwable getCause() {
		return mCause;
	}

	public long getErrCode() {
		return mErrCode;
	}

	public String getMsg() {
		return mMsg;
	}

	public String getRefId() {
		return mRefId;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
