package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every call delegates to this single impl instance, so all callers share its state and caches.
 */
object YanshuoNativePinyinEngine {
	private val impl = YanshuoNativePinyinEngineImpl()

	fun prepare(dictRoot: File): JSONObject = impl.prepare(dictRoot)

	fun warmIndexes(dictRoot: File): JSONObject = impl.warmIndexes(dictRoot)

	fun query(
		mode: String,
		inputRaw: String,
		limitRaw: Int,
		prefixMatch: Boolean,
		dictRoot: File
	): JSONObject {
		// Passes an empty segment map; the impl's own defaults apply to all remaining options.
		return impl.serviceQuery(
			mode,
			inputRaw,
			limitRaw,
			prefixMatch,
			dictRoot,
			emptyMap()
		)
	}

	fun serviceQuery(
		mode: String,
		inputRaw: String,
		limitRaw: Int,
		prefixMatch: Boolean,
		dictRoot: File,
		fullPinyinSegments: Map<Int, String>,
		typedSegments: List<String> = emptyList(),
		selectedWord: String = "",
		prevPrevChar: String = "",
		prevChar: String = "",
		preloadSimpleSlice: Boolean = false,
		simplePinyinQueryIntent: SimplePinyinQueryIntent = SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY
	): JSONObject {
		return impl.serviceQuery(
			mode,
			inputRaw,
			limitRaw,
			prefixMatch,
			dictRoot,
			fullPinyinSegments,
			typedSegments,
			selectedWord,
			prevPrevChar,
			prevChar,
			preloadSimpleSlice,
			simplePinyinQueryIntent
		)
	}

	fun serviceQueryCandidates(
		mode: String,
		inputRaw: String,
		limitRaw: Int,
		prefixMatch: Boolean,
		dictRoot: File,
		fullPinyinSegments: Map<Int, String>,
		typedSegments: List<String> = emptyList(),
		selectedWord: String = "",
		prevPrevChar: String = "",
		prevChar: String = "",
		preloadSimpleSlice: Boolean = false,
		simplePinyinQueryIntent: SimplePinyinQueryIntent = SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY,
		shouldCancel: () -> Boolean = { false }
	): List<NativePinyinCandidate> {
		// Stays empty if the callback is never invoked before serviceQuery returns.
		var result: List<NativePinyinCandidate> = emptyList()
		// The candidate list is delivered through the callback rather than the returned JSON.
		impl.serviceQuery(
			mode,
			inputRaw,
			limitRaw,
			prefixMatch,
			dictRoot,
			fullPinyinSegments,
			typedSegments,
			selectedWord,
			prevPrevChar,
			prevChar,
			preloadSimpleSlice,
			simplePinyinQueryIntent,
			{ candidates -> result = candidates },
			false,
			shouldCancel
		)
		// Holds whatever list the callback last assigned during the call.
		return result
	}

	fun syllableArray(dictRoot: File): Array<String> {
		return impl.syllableArray(dictRoot)
	}

	fun queryContextSuggestions(contextText: String, limit: Int, dictRoot: File): JSONObject {
		return impl.queryContextSuggestions(contextText, limit, dictRoot)
	}

	fun trimCaches(): JSONObject {
		return impl.trimCaches()
	}

	fun trimMappedCachesForMemoryPressure(): JSONObject {
		return impl.trimMappedCachesForMemoryPressure()
	}

	fun releaseAll(): JSONObject {
		return impl.releaseAll()
	}

	fun splitPinyin(input: String): List<String> {
		return impl.splitPinyin(input)
	}

	/**
	 * JVM-static entry points that return each JSONObject result serialized with toString().
	 */
	@JvmStatic
	fun prepareJson(dictRootPath: String): String {
		return prepare(File(dictRootPath)).toString()
	}

	@JvmStatic
	fun warmIndexesJson(dictRootPath: String): String {
		return warmIndexes(File(dictRootPath)).toString()
	}

	@JvmStatic
	fun queryJson(mode: String?, inputRaw: String?, limitRaw: Int, prefixMatch: Boolean, dictRootPath: String?): String {
		// Null arguments become empty strings before the Kotlin API is called.
		return query(mode ?: "", inputRaw ?: "", limitRaw, prefixMatch, File(dictRootPath ?: "")).toString()
	}

	@JvmStatic
	fun serviceQueryJson(
		mode: String?,
		inputRaw: String?,
		limitRaw: Int,
		prefixMatch: Boolean,
		dictRootPath: String?,
		fullSegmentsJson: String?,
		selectedWord: String?,
		prevPrevChar: String?,
		prevChar: String?,
		preloadSimpleSlice: Boolean = false
	): String {
		// typedSegments is not exposed here, so it stays empty, and the intent is always
		// PURE_SIMPLE_PRIMARY.
		return serviceQuery(
			mode ?: "",
			inputRaw ?: "",
			limitRaw,
			prefixMatch,
			File(dictRootPath ?: ""),
			parseFullSegmentsJson(fullSegmentsJson),
			selectedWord = selectedWord ?: "",
			prevPrevChar = prevPrevChar ?: "",
			prevChar = prevChar ?: "",
			preloadSimpleSlice = preloadSimpleSlice,
			simplePinyinQueryIntent = SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY
		).toString()
	}

	@JvmStatic
	fun syllableArrayJson(dictRootPath: String): String {
		// Output order matches the order of the returned syllable array.
		val array = JSONArray()
		for (item in syllableArray(File(dictRootPath))) {
			array.put(item)
		}
		return array.toString()
	}

	@JvmStatic
	fun contextSuggestionsJson(contextText: String?, limitRaw: Int, dictRootPath: String?): String {
		return queryContextSuggestions(contextText ?: "", limitRaw, File(dictRootPath ?: "")).toString()
	}

	@JvmStatic
	fun trimCachesJson(): String {
		return trimCaches().toString()
	}

	@JvmStatic
	fun trimMappedCachesForMemoryPressureJson(): String {
		return trimMappedCachesForMemoryPressure().toString()
	}

	@JvmStatic
	fun releaseAllJson(): String {
		return releaseAll().toString()
	}

	// Parses a JSON array of {"pos", "segment"} objects into a position -> normalized segment map.
	private fun parseFullSegmentsJson(raw: String?): Map<Int, String> {
		// Null or empty input means no segments.
		if (raw.isNullOrEmpty()) {
			return emptyMap()
		}
		val result = linkedMapOf<Int, String>()
		// Malformed JSON makes the JSONArray constructor throw, and that propagates to
		// serviceQueryJson's caller.
		val array = JSONArray(raw)
		for (index in 0 until array.length()) {
			// Entries that are not JSON objects are skipped.
			val item = array.optJSONObject(index) ?: continue
			// A missing pos yields -1, which the check below drops.
			val position = item.optInt("pos", -1)
			// Example: " Zhong Guo " becomes "zhongguo".
			val segment = item.optString("segment", "")
				.trim()
				.lowercase()
				.replace("\\s+".toRegex(), "")
			// A repeated position overwrites the earlier segment but keeps its original insertion
			// slot.
			if (position >= 0 && segment.isNotEmpty()) {
				result[position] = segment
			}
		}
		return result
	}
}
