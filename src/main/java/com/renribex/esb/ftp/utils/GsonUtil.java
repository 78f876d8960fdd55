/*
 * Thin JSON helpers built on JsonParser and one shared Gson instance.
 */
package com.renribex.esb.ftp.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

public class GsonUtil {

	private static final Gson gson = new Gson();

	public static JsonArray toJsonArray(String json) {
		return JsonParser.parseString(json).getAsJsonArray();
	}

	/** 取字段的字符串值，字段不存在或为null时返回null */
	public static String getAsStringByNullSafe(JsonObject obj, String name) {
		JsonElement e = obj.get(name);
		// Returns null both for an absent field and for an explicit JSON null. An object or array
		// value makes getAsString throw.
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/**
	 * The TypeToken keeps generic element types, such as a List of a bean class, which a plain
	 * Class argument would lose.
	 */
	public static <T> T fromJson(String json, TypeToken<T> type) {
		return gson.fromJson(json, type.getType());
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}
}
