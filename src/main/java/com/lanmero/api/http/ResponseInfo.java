package com.lanmero.api.http;

/** What a successful request gives its callback: the reply's body, or the downloaded file. */
public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
