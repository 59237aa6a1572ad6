package com.lanmero.yhzx.http;

/**
 * A server reply: code 0 is success, msg says what happened, data is the payload.
 */
public class RespEntity<T> {

	private int code;
	private String msg;
	private T data;

	public RespEntity(int code, String msg, T data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public T getData() {
		return data;
	}
}
