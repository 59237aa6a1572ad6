package com.lanmero.api.exception;

/** A request that failed: no connection, a timeout, or a reply whose status is not 2xx. */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}
}
