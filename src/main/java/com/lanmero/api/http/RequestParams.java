package com.lanmero.api.http;

import org.apache.http.HttpEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a request. For a GET the string parameters go into the query string; for a POST
 * they are the form body, sent as multipart when a file is added, unless a body entity is set.
 */
public class RequestParams {

	private final List<String[]> stringParams = new ArrayList<String[]>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
	private HttpEntity bodyEntity;

	public void addBodyParameter(String name, String value) {
		stringParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public List<String[]> getStringParams() {
		return stringParams;
	}

	public Map<String, File> getFileParams() {
		return fileParams;
	}

	public HttpEntity getBodyEntity() {
		return bodyEntity;
	}
}
