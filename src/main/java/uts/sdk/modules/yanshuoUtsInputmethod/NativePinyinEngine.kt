/*
 * Wraps the native pinyin engine. Each call passes the dictionary directory to
 * YanshuoNativePinyinEngine as an absolute path string and parses the JSON string it returns into
 * a JSONObject, so a malformed reply surfaces as a JSONException from that constructor. The class
 * holds no state of its own: caching lives on the native side, which trimCaches,
 * trimMappedCachesForMemoryPressure and releaseAll act on.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * 全局 native 拼音引擎句柄。
 */
internal open class NativePinyinEngine {
	open fun prepare(dictRoot: File): JSONObject
	{
		val result : String = YanshuoNativePinyinEngine.prepareJson(dictRoot.getAbsolutePath())
		return JSONObject(result)
	}

	open fun query(mode: String, inputRaw: String, limitRaw: Int, prefixMatch: Boolean, dictRoot: File): JSONObject
	{
		val result : String = YanshuoNativePinyinEngine.queryJson(mode, inputRaw, limitRaw, prefixMatch, dictRoot.getAbsolutePath())
		return JSONObject(result)
	}

	open fun serviceQuery(
		mode: String,
		inputRaw: String,
		limitRaw: Int,
		prefixMatch: Boolean,
		dictRoot: File,
		fullPinyinSegments: Map<Int, String>,
		selectedWord: String = "",
		prevPrevChar: String = "",
		prevChar: String = "",
		preloadSimpleSlice: Boolean = false
	): JSONObject {
		// The segment map is flattened to a JSON string by fullMapToJson before the native call.
		// The context arguments default to empty strings and the slice preload to false, so
		// callers without context pass only the first six.
		val result : String = YanshuoNativePinyinEngine.serviceQueryJson(
			mode,
			inputRaw,
			limitRaw,
			prefixMatch,
			dictRoot.getAbsolutePath(),
			fullMapToJson(fullPinyinSegments),
			selectedWord,
			prevPrevChar,
			prevChar,
			preloadSimpleSlice
		)
		return JSONObject(result)
	}

	@Throws(Exception::class)
	open fun syllableArray(dictRoot: File): UTSArray<String> {
		// Unlike the other calls, this reply is decoded by syllablesFromJson into an array of
		// strings instead of being returned as a JSONObject.
		return syllablesFromJson(YanshuoNativePinyinEngine.syllableArrayJson(dictRoot.getAbsolutePath()))
	}

	open fun queryContextSuggestions(
		contextText: String,
		limitRaw: Int,
		dictRoot: File
	): JSONObject {
		val result: String = YanshuoNativePinyinEngine.contextSuggestionsJson(contextText, limitRaw, dictRoot.getAbsolutePath())
		return JSONObject(result)
	}

	/**
	 * 淘汰 native 侧查询缓存。
	 */
	open fun trimCaches(): JSONObject {
		return JSONObject(YanshuoNativePinyinEngine.trimCachesJson())
	}

	/**
	 * 内存压力下裁剪 mapped 缓存。
	 */
	@Throws(JSONException::class)
	open fun trimMappedCachesForMemoryPressure(): JSONObject {
		return JSONObject(YanshuoNativePinyinEngine.trimMappedCachesForMemoryPressureJson())
	}

	/**
	 * 释放 native engine 持有的全部资源。
	 */
	open fun releaseAll(): JSONObject {
		return JSONObject(YanshuoNativePinyinEngine.releaseAllJson())
	}
}
