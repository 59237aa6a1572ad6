package com.lanmero.api.http.client;

/** The request methods that {@link com.lanmero.api.HttpUtils} sends. */
public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}

	private HttpRequest() {
	}
}
