package com.lanmero.api.http.callback;

import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;

/** Receives the outcome of a request, on the main thread. */
public abstract class RequestCallBack<T> {

	/** Called before the request is sent. */
	public void onStart() {
	}

	public void onCancelled() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
