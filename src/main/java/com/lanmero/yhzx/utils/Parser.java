package com.lanmero.yhzx.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.yhzx.http.RespEntity;

import java.util.List;

/**
 * Reads the server's replies, JSON objects {code, msg, data}; code 0 is success.
 */
public class Parser {

	private static final Gson GSON = new Gson();

	public static boolean isSuccess(ResponseInfo<String> responseInfo) {
		try {
			JsonObject reply = JsonParser.parseString(responseInfo.result).getAsJsonObject();
			return reply.has("code") && reply.get("code").getAsInt() == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** data as clazz; asked as a String, a data that is an object or array gives its JSON text. */
	public static <T> RespEntity<T> toRespEntity(ResponseInfo<String> responseInfo, Class<T> clazz) {
		JsonObject reply = JsonParser.parseString(responseInfo.result).getAsJsonObject();
		JsonElement data = reply.get("data");
		T value;
		if (clazz == String.class && data != null && !data.isJsonNull() && !data.isJsonPrimitive()) {
			value = clazz.cast(data.toString());
		} else {
			value = GSON.fromJson(data, clazz);
		}
		JsonElement msg = reply.get("msg");
		return new RespEntity<T>(reply.get("code").getAsInt(),
				msg == null || msg.isJsonNull() ? null : msg.getAsString(), value);
	}

	public static <T> T toDataEntity(ResponseInfo<String> responseInfo, Class<T> clazz) {
		return toRespEntity(responseInfo, clazz).getData();
	}

	/** data as a list of clazz. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> toListEntity(ResponseInfo<String> responseInfo, Class<T> clazz) {
		JsonElement data = JsonParser.parseString(responseInfo.result).getAsJsonObject().get("data");
		return (List<T>) GSON.fromJson(data, TypeToken.getParameterized(List.class, clazz).getType());
	}
}
