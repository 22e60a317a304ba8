/*
 * Loads a Chinese pinyin dictionary from a root directory and answers candidate queries over it,
 * reporting each result as a JSONObject with "ok" and "native" keys. ensureLoaded runs at the
 * start of every entry point that takes a dictRoot. It rebuilds the base tables only when the root
 * path or the fingerprint of four core files changes, and it then empties every per-letter slice
 * cache. Per-letter slices are loaded lazily on first use and kept in small LRU caches keyed by
 * the lowercase first letter. serviceQuery picks a query path from its mode string; candidates are
 * mostly built from char-id arrays, with word and pinyin text supplied by providers. All public
 * entry points except splitPinyin lock the instance, and serviceQuery installs the caller's cancel
 * predicate, which the query helpers poll, for the length of one query.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every map, cache and index below belongs to the one root recorded in loadedRoot, and
 * ensureLoaded replaces or clears all of them together when the root or its fingerprint changes.
 */
internal class YanshuoNativePinyinEngineImpl {
	companion object {
		/**
		 * Maximum number of letters kept in the SimpleTrie slice cache; markSimpleTrieUsed evicts
		 * the least recently used letter once a fifth one is added.
		 */
		private const val SIMPLE_TRIE_CACHE_LIMIT = 4
		/**
		 * Maximum number of letters kept in the mixed-pinyin slice cache; with a, b and c cached,
		 * using d evicts whichever of them was used longest ago.
		 */
		private const val MIXED_INDEX_CACHE_LIMIT = 3
		/**
		 * Maximum number of letters whose suffix-association slice stays cached.
		 */
		private const val SUFFIX_ASSOC_CACHE_LIMIT = 8
		/**
		 * Maximum number of letters whose suffix jianpin lookup slice stays cached.
		 */
		private const val SUFFIX_JIANPIN_LOOKUP_CACHE_LIMIT = 8
	}

	/**
	 * Absolute path of the loaded root, or empty before the first load and after releaseAll; the
	 * suffix slice loaders and scheduleLetterSlicePreload return early while it is empty.
	 */
	private var loadedRoot = ""
	/** 词库文件指纹，与 loadedRoot 一起判定是否需要重载 */
	private var loadedDictFingerprint = ""
	/**
	 * Syllable table indexed by pinyin id; pinyinById maps an id outside its range to an empty
	 * string.
	 */
	private var pinyinDict: List<String> = emptyList()
	/**
	 * Same content as pinyinDict held as an array, so syllableArray can hand it out without
	 * converting on each call.
	 */
	private var pinyinDictArray: Array<String> = emptyArray()
	/**
	 * Reverse of pinyinDict; if a syllable occurs twice, the later index wins because
	 * forEachIndexed overwrites earlier entries.
	 */
	private val pinyinToId = mutableMapOf<String, Int>()
	/**
	 * Character entries indexed by char id; every charIds array in a candidate refers to positions
	 * in this list.
	 */
	private var charMap: List<CharEntry> = emptyList()
	/**
	 * Reverse of charMap from glyph string to char id; for duplicate glyphs the last index wins.
	 */
	private val glyphToCharId = mutableMapOf<String, Int>()
	/**
	 * For each pinyin id, the char ids in the order querySinglePinyin walks them; it stays empty
	 * when pinyin-char-order.bin is absent, and the query then scans charMap instead.
	 */
	private val pinyinCharOrder = linkedMapOf<Int, IntArray>()
	/**
	 * SimpleTrie readers keyed by a one-letter string; entries are added and removed only together
	 * with simpleTrieLRU.
	 */
	private val simpleTrieCache = linkedMapOf<String, SimpleTrieReader>()
	/**
	 * Letters in use order, oldest first; the capacity allows one extra entry because a letter is
	 * appended before the list is trimmed back to the limit.
	 */
	private val simpleTrieLRU = ArrayList<String>(SIMPLE_TRIE_CACHE_LIMIT + 1)
	/**
	 * Letters whose preload task is queued or running, so that repeated firstLetter queries for
	 * one letter queue at most one task.
	 */
	private val simpleTriePreloadInFlight = linkedSetOf<String>()
	private val mixedIndexCache = linkedMapOf<String, MixedIndexSlice>()
	private val mixedIndexLRU = ArrayList<String>(MIXED_INDEX_CACHE_LIMIT + 1)
	/**
	 * Precomputed rows for single-letter input, keyed by the letter; filled only when
	 * first-letter-candidates.bin exists.
	 */
	private val firstLetterByKey: MutableMap<String, List<FirstLetterRow>> =
		mutableMapOf()
	/**
	 * Precomputed rows for two-letter input, keyed by first * 26 + second with a = 0; for "zh" the
	 * key is 25 * 26 + 7 = 657.
	 */
	private val topJianpinByCode: MutableMap<Int, List<TopJianpinRow>> =
		mutableMapOf()
	/**
	 * Null when trigram.bin is absent; both trigram boosts and queryContextSuggestions then leave
	 * their results unchanged.
	 */
	private var trigramIndex: TrigramIndex? = null
	/**
	 * Holds whatever AssocPrefixIndex.load returns for assoc_prefix.bin; when it is null,
	 * queryWordAssociation returns nothing.
	 */
	private var assocPrefixIndex: AssocPrefixIndex? = null
	/**
	 * Answers the candidateSuggestBatch mode; the EMPTY instance is used when the file is missing
	 * or fails to load, so this field is never null.
	 */
	private var candidateSuggestIndex: CandidateSuggestIndex = CandidateSuggestIndex.EMPTY
	/**
	 * Suffix-association slices keyed by letter, trimmed through suffixAssocLRU in the same way as
	 * the other slice caches.
	 */
	private val suffixAssocCache = linkedMapOf<String, SuffixAssocIndex>()
	private val suffixAssocLRU = ArrayList<String>(SUFFIX_ASSOC_CACHE_LIMIT + 1)
	private val suffixJianpinLookupCache = linkedMapOf<String, SuffixJianpinLookupIndex>()
	private val suffixJianpinLookupLRU = ArrayList<String>(SUFFIX_JIANPIN_LOOKUP_CACHE_LIMIT + 1)
	/**
	 * Syllables from pinyinDict in the order buildSortedSyllables gives; splitPinyin returns null
	 * while this list is empty.
	 */
	private var sortedSyllables: List<String> = emptyList()
	/**
	 * One worker thread, so preload tasks run one at a time in the order they were submitted, each
	 * waiting for the instance lock.
	 */
	private val slicePreloadExecutor = Executors.newSingleThreadExecutor()
	/**
	 * Cancel check that helpers poll during a query; serviceQuery swaps in its caller's predicate
	 * and restores the earlier one in its finally block.
	 */
	private var activeCandidateQueryShouldCancel: () -> Boolean = { false }

	/**
	 * Outside a serviceQuery call this runs the default predicate, which never cancels.
	 */
	internal fun activeCandidateQueryCancelled(): Boolean = activeCandidateQueryShouldCancel()

	/**
	 * Builds the reply for a query cancelled before its work began; the sink, when given, still
	 * receives an empty list so its caller gets a reply in every case.
	 */
	private fun supersededServiceQueryResult(
		candidateSink: ((List<NativePinyinCandidate>) -> Unit)?
	): JSONObject {
		candidateSink?.invoke(emptyList())
		return JSONObject()
			.put("ok", false)
			.put("native", true)
			.put("error", "superseded")
			.put("superseded", true)
			.put("candidates", JSONArray())
	}

	/**
	 * 加载词库基础索引；简拼 / 混拼切片不在此加载，仅在查询时按 LRU 挂载。
	 */
	fun prepare(dictRoot: File): JSONObject = synchronized(this) {
		// Any exception from loading turns into an ok=false payload rather than propagating; the
		// success payload reports the sizes of the tables ensureLoaded just built.
		try {
			ensureLoaded(dictRoot)
			NativePinyinMmapFailureReporter.attachAndDrain(
				JSONObject()
					.put("ok", true)
					.put("native", true)
					.put("dictRoot", dictRoot.absolutePath)
					.put("pinyinCount", pinyinDict.size)
					.put("charCount", charMap.size)
					.put("mappedSimpleTrieSlices", simpleTrieCache.size)
					.put("mappedSimpleTrieBytes", simpleTrieMappedBytes())
					.put("mappedMixedIndexSlices", mixedIndexCache.size)
					.put("mappedMixedIndexBytes", mixedIndexMappedBytes())
					.put("suffixAssocSlices", suffixAssocCache.size)
					.put("simpleTrieMode", "mmap-lru-ondemand")
					.put("mixedIndexMode", "mmap-lru-ondemand")
			)
		} catch (e: Exception) {
			NativePinyinMmapFailureReporter.attachAndDrain(
				JSONObject()
					.put("ok", false)
					.put("native", true)
					.put("error", exceptionMessage(e, "prepare_failed"))
					.put("dictRoot", dictRoot.absolutePath)
			)
		}
	}

	/** 切片按需 LRU 加载，这里只确保词库已加载，不做整目录预扫 */
	fun warmIndexes(dictRoot: File): JSONObject = synchronized(this) {
		try {
			ensureLoaded(dictRoot)
			JSONObject()
				.put("ok", true)
				.put("native", true)
				.put("scheduled", false)
				.put("reason", "ondemand_lru")
				.put("dictRoot", dictRoot.absolutePath)
				.put("mappedSimpleTrieSlices", simpleTrieCache.size)
				.put("mappedMixedIndexSlices", mixedIndexCache.size)
				.put("simpleTrieCacheLimit", SIMPLE_TRIE_CACHE_LIMIT)
				.put("mixedIndexCacheLimit", MIXED_INDEX_CACHE_LIMIT)
		} catch (e: Exception) {
			JSONObject()
				.put("ok", false)
				.put("native", true)
				.put("error", exceptionMessage(e, "warm_indexes_failed"))
				.put("dictRoot", dictRoot.absolutePath)
		}
	}

	/**
	 * Main query entry point. It installs shouldCancel, loads the dictionary if needed, picks a
	 * query path by mode, hands the candidates to candidateSink and wraps them in JSON. On an
	 * exception it returns ok=false with the raw input; on cancellation it returns the superseded
	 * payload. Because the lock is reentrant, a nested call on the same thread works, and the
	 * finally block restores the outer predicate.
	 */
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
		simplePinyinQueryIntent: SimplePinyinQueryIntent = SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY,
		candidateSink: ((List<NativePinyinCandidate>) -> Unit)? = null,
		includeCandidatesJson: Boolean = true,
		shouldCancel: () -> Boolean = { false }
	): JSONObject = synchronized(this) {
		// The previous predicate is saved so that a nested call puts back the outer query's
		// predicate rather than the default one.
		val previousShouldCancel = activeCandidateQueryShouldCancel
		activeCandidateQueryShouldCancel = shouldCancel
		try {
			// Cancellation is checked both before and after ensureLoaded, because a reload can
			// take long enough for a newer query to supersede this one.
			if (activeCandidateQueryCancelled()) {
				return@synchronized supersededServiceQueryResult(candidateSink)
			}
			ensureLoaded(dictRoot)
			if (activeCandidateQueryCancelled()) {
				return@synchronized supersededServiceQueryResult(candidateSink)
			}
			// Batch suggestion lookups use the raw input and skip normalization, limit handling
			// and candidateSink.
			if (mode == "candidateSuggestBatch") {
				return@synchronized NativePinyinMmapFailureReporter.attachAndDrain(
					candidateSuggestIndex.batchLookupPayload(inputRaw)
						.put("mode", mode)
						.put("native", true)
						.put("dictRoot", dictRoot.absolutePath)
				)
			}
			val input = normalizeInput(inputRaw)
			// clampLimit receives a lower bound of 1 and an upper bound of 5000 for the
			// single-character and row modes, or 500 for the rest; the two prefix-collecting cases
			// then pass the result through clampPrefixCollectLimit as well.
			val limit = clampLimit(
				limitRaw,
				1,
				if (mode == "singlePinyin" || mode == "singleSyllable" || mode == "simplePinyinRows") 5000 else 500
			).let { base ->
				if (mode == "simplePinyinPrefixTop" || (mode == "simplePinyinRows" && prefixMatch)) {
					clampPrefixCollectLimit(base)
				} else {
					base
				}
			}
			// Each branch yields a candidate list; a mode it does not know returns the
			// unsupported_mode payload directly, and the finally block still restores the
			// predicate in that case.
			val candidates = when (mode) {
				"singlePinyin", "singleSyllable" -> querySinglePinyin(input, limit)
				"wordPinyin" -> queryWordPinyin(input)
				"wordAssociation" -> applyTrigramBoostForAssociationTails(
					queryWordAssociation(
						selectedWord.ifEmpty { inputRaw },
						limit
					),
					prevPrevChar,
					prevChar
				)
				"topJianpin" -> if (input.length == 2) queryTopJianpin(input, limit) else emptyList()
				"firstLetter" -> if (input.length == 1) {
					// A single letter that isSingleLetterCompleteSyllable accepts is looked up as
					// a full syllable; any other single letter uses the precomputed first-letter
					// rows.
					if (isSingleLetterCompleteSyllable(input)) {
						querySinglePinyin(input, limit)
					} else {
						queryFirstLetter(input, limit)
					}
				} else {
					emptyList()
				}
				"simplePinyin" ->
					if (isAsciiLetters(input)) querySimplePinyinRows(input, limit, false) else emptyList()
				"simplePinyinPrefixTop" ->
					if (isAsciiLetters(input)) querySimplePinyinPrefixTopRows(input, limit) else emptyList()
				"simplePinyinRows" -> if (!isAsciiLetters(input)) {
					emptyList()
				} else {
					// When full-pinyin segments are supplied, the mixed index is tried first, and
					// an empty mixed result falls back to the plain simple-pinyin rows with the
					// caller's prefix and intent settings.
					val rows = if (fullPinyinSegments.isNotEmpty()) {
						val mixed = queryMixedSegments(input, fullPinyinSegments, typedSegments, limit)
						if (mixed.isNotEmpty()) mixed else querySimplePinyinRows(
							input,
							limit,
							prefixMatch,
							simplePinyinQueryIntent
						)
					} else {
						querySimplePinyinRows(input, limit, prefixMatch, simplePinyinQueryIntent)
					}
					// The trigram boost applies to whichever of the two lists was produced; it has
					// effect only when selectedWord and both context characters are non-empty.
					applyTrigramBoostIfNeeded(rows, selectedWord, prevPrevChar, prevChar)
				}
				"mixedFullPinyin" -> queryMixedPinyin(input, limit)
				else -> return@synchronized NativePinyinMmapFailureReporter.attachAndDrain(
					JSONObject()
						.put("ok", false)
						.put("native", true)
						.put(
							"mode",
							mode
						)
						.put("error", "unsupported_mode")
						.put("candidates", JSONArray())
						.put("dictRoot", dictRoot.absolutePath)
				)
			}
			// The preload is queued while this query still holds the lock, so the task starts
			// loading only after serviceQuery returns.
			if (mode == "firstLetter" && input.length == 1 && preloadSimpleSlice) {
				scheduleLetterSlicePreload(input)
			}
			// The sink receives the candidates even when includeCandidatesJson is false, in which
			// case the JSON payload carries an empty candidates array.
			candidateSink?.invoke(candidates)
			return@synchronized NativePinyinMmapFailureReporter.attachAndDrain(
				JSONObject()
					.put("ok", true)
					.put("native", true)
					.put("mode", mode)
					.put("input", input)
					.put("prefixMatch", prefixMatch)
					.put("candidates", if (includeCandidatesJson) candidatesToJson(candidates) else JSONArray())
					.put("dictRoot", dictRoot.absolutePath)
			)
		} catch (e: Exception) {
			// Unlike the success payload, this one reports inputRaw, since normalization may be
			// the step that failed.
			return@synchronized NativePinyinMmapFailureReporter.attachAndDrain(
				JSONObject()
					.put("ok", false)
					.put("native", true)
					.put("mode", mode)
					.put("input", inputRaw)
					.put("candidates", JSONArray())
					.put("error", exceptionMessage(e, "query_failed"))
					.put("dictRoot", dictRoot.absolutePath)
			)
		} finally {
			activeCandidateQueryShouldCancel = previousShouldCancel
		}
	}

	/** 与 [ensureLoaded] 同步加载的词库音节全表。 */
	fun syllableArray(dictRoot: File): Array<String> {
		synchronized(this) {
			ensureLoaded(dictRoot)
			return pinyinDictArray
		}
	}

	/**
	 * Suggests continuations of the last two characters of the trimmed context; for "你好吗" the pair
	 * is 好 and 吗. Context shorter than two characters, or a missing trigram index, gives
	 * supported=true with an empty list.
	 */
	fun queryContextSuggestions(contextText: String, limitRaw: Int, dictRoot: File): JSONObject = synchronized(this) {
		try {
			ensureLoaded(dictRoot)
			val suggestions = JSONArray()
			val trigram = trigramIndex
			if (trigram != null) {
				val compact = contextText.trim()
				if (compact.length >= 2) {
					val p0 = compact[compact.length - 2].toString()
					val p1 = compact[compact.length - 1].toString()
					// The limit handed to clampLimit is bounded to between 1 and 20.
					val limit = clampLimit(limitRaw, 1, 20)
					listTrigramContinuations(trigram, p0, p1, limit).forEach { (word) ->
						suggestions.put(word)
					}
				}
			}
			JSONObject()
				.put("supported", true)
				.put("native", true)
				.put("suggestions", suggestions)
		} catch (e: Exception) {
			JSONObject()
				.put("supported", false)
				.put("native", true)
				.put("suggestions", JSONArray())
				.put("error", exceptionMessage(e, "context_suggestions_failed"))
		}
	}

	/**
	 * Mapped slices and the base dictionary are kept; the released counters are always reported as
	 * 0.
	 */
	fun trimCaches(): JSONObject = synchronized(this) {
		// 已映射的切片保持 LRU 常驻；按内存压力释放由 trimMappedCachesForMemoryPressure 负责。
		simpleTriePreloadInFlight.clear()
		JSONObject()
			.put("ok", true)
			.put("native", true)
			.put("mode", "trimCaches")
			.put("retainedSimpleTrieSlices", simpleTrieCache.size)
			.put("retainedMixedIndexSlices", mixedIndexCache.size)
			.put("retainedSuffixAssocSlices", suffixAssocCache.size)
			.put("retainedSuffixJianpinLookupSlices", suffixJianpinLookupCache.size)
			.put("releasedMixedIndexSlices", 0)
			.put("releasedSimpleTrieSlices", 0)
			.put("releasedSimpleTrieBytes", 0)
			.put("releasedMixedIndexBytes", 0)
			.put("simpleTrieMode", "mmap-lru-retained")
			.put("mixedIndexMode", "mmap-lru-retained")
			.put("mappedSimpleTrieBytes", simpleTrieMappedBytes())
			.put("mappedMixedIndexBytes", mixedIndexMappedBytes())
			.put("simpleTrieCacheLimit", SIMPLE_TRIE_CACHE_LIMIT)
			.put("mixedIndexCacheLimit", MIXED_INDEX_CACHE_LIMIT)
			.put("baseDictRetained", pinyinDict.isNotEmpty() && charMap.isNotEmpty())
			.put("root", loadedRoot)
	}

	/**
	 * 释放全部已映射的 SimpleTrie / MixedIndex / 后缀索引切片缓存，
	 * 词库核心（pinyinDict / charMap）保持不变。
	 */
	fun trimMappedCachesForMemoryPressure(): JSONObject = synchronized(this) {
		// Sizes and byte totals are read before the caches are cleared, so the payload and the log
		// report what was released.
		val simpleTrieSlots = simpleTrieCache.size
		val mixedIndexSlots = mixedIndexCache.size
		val simpleTrieBytes = simpleTrieMappedBytes()
		val mixedIndexBytes = mixedIndexMappedBytes()
		val suffixAssocSlots = suffixAssocCache.size
		val suffixJianpinSlots = suffixJianpinLookupCache.size
		// Each cache is cleared together with its LRU list so the two never disagree; the next
		// query for a letter loads that slice again from disk.
		simpleTrieCache.clear()
		simpleTrieLRU.clear()
		mixedIndexCache.clear()
		mixedIndexLRU.clear()
		suffixAssocCache.clear()
		suffixAssocLRU.clear()
		suffixJianpinLookupCache.clear()
		suffixJianpinLookupLRU.clear()
		simpleTriePreloadInFlight.clear()
		android.util.Log.w(
			"YanshuoKeyboardPerf",
			"NativePinyinEngine trimMappedCachesForMemoryPressure releasedSimple=$simpleTrieSlots releasedMixed=$mixedIndexSlots releasedSimpleBytes=$simpleTrieBytes releasedMixedBytes=$mixedIndexBytes"
		)
		JSONObject()
			.put("ok", true)
			.put("native", true)
			.put("mode", "trimMappedCachesForMemoryPressure")
			.put("retainedSimpleTrieSlices", 0)
			.put("retainedMixedIndexSlices", 0)
			.put("releasedSimpleTrieSlices", simpleTrieSlots)
			.put("releasedMixedIndexSlices", mixedIndexSlots)
			.put("releasedSimpleTrieBytes", simpleTrieBytes)
			.put("releasedMixedIndexBytes", mixedIndexBytes)
			.put("releasedSuffixAssocSlices", suffixAssocSlots)
			.put("releasedSuffixJianpinLookupSlices", suffixJianpinSlots)
			.put("root", loadedRoot)
	}

	/**
	 * With loadedRoot and the tables emptied, the next ensureLoaded fails its fast-path check and
	 * loads everything again.
	 */
	fun releaseAll(): JSONObject = synchronized(this) {
		loadedRoot = ""
		loadedDictFingerprint = ""
		pinyinDict = emptyList()
		pinyinDictArray = emptyArray()
		pinyinToId.clear()
		charMap = emptyList()
		glyphToCharId.clear()
		pinyinCharOrder.clear()
		simpleTrieCache.clear()
		simpleTrieLRU.clear()
		mixedIndexCache.clear()
		mixedIndexLRU.clear()
		simpleTriePreloadInFlight.clear()
		firstLetterByKey.clear()
		topJianpinByCode.clear()
		trigramIndex = null
		assocPrefixIndex = null
		candidateSuggestIndex = CandidateSuggestIndex.EMPTY
		suffixAssocCache.clear()
		suffixAssocLRU.clear()
		suffixJianpinLookupCache.clear()
		suffixJianpinLookupLRU.clear()
		sortedSyllables = emptyList()
		JSONObject()
			.put("ok", true)
			.put("native", true)
	}

	/** 单个词库文件的「名称:长度:修改时间」指纹片段，文件缺失时为「名称:0:0」 */
	private fun dictContentFingerprintPart(parent: File, logicalName: String): String {
		// A path that exists but is a directory counts as missing as well.
		val f = File(parent, logicalName)
		return if (!f.exists() || !f.isFile) {
			"$logicalName:0:0"
		} else {
			"$logicalName:${f.length()}:${f.lastModified()}"
		}
	}

	/**
	 * Only these four files feed the fingerprint; replacing a slice, trigram or first-letter file
	 * alone, with the root path unchanged, triggers no reload.
	 */
	private fun dictContentFingerprint(dictRoot: File): String {
		return listOf(
			dictContentFingerprintPart(dictRoot, "pinyin_dict.bin"),
			dictContentFingerprintPart(dictRoot, "char-map.bin"),
			dictContentFingerprintPart(dictRoot, "pinyin-char-order.bin"),
			dictContentFingerprintPart(dictRoot, "version.json")
		).joinToString("|")
	}

	/**
	 * Reloads the base tables unless the same root is loaded with a non-empty syllable table and
	 * character map and an unchanged fingerprint. If a dictionary parses to an empty table, every
	 * call reloads. Exceptions from the parsers propagate to the calling entry point.
	 */
	private fun ensureLoaded(dictRoot: File) {
		val rootPath = dictRoot.absolutePath
		val fingerprint = dictContentFingerprint(dictRoot)
		if (
			loadedRoot == rootPath &&
			pinyinDict.isNotEmpty() &&
			charMap.isNotEmpty() &&
			loadedDictFingerprint == fingerprint
		) {
			return
		}
		// The previous root, fingerprint and cache sizes are kept only for the log line at the
		// end.
		val previousLoadedRoot = loadedRoot
		val previousFingerprint = loadedDictFingerprint
		val releasedSimple = simpleTrieCache.size
		val releasedMixed = mixedIndexCache.size
		// The syllable table is parsed first, because parseCharMap takes it as an argument.
		val loadedPinyinDict = parsePinyinDict(File(dictRoot, "pinyin_dict.bin"))
		pinyinDict = loadedPinyinDict
		pinyinDictArray = loadedPinyinDict.toTypedArray()
		pinyinToId.clear()
		loadedPinyinDict.forEachIndexed { index, pinyin -> pinyinToId[pinyin] = index }
		charMap = parseCharMap(File(dictRoot, "char-map.bin"), loadedPinyinDict)
		glyphToCharId.clear()
		charMap.forEachIndexed { index, entry -> glyphToCharId[entry.glyph] = index }
		val orderFile = File(dictRoot, "pinyin-char-order.bin")
		pinyinCharOrder.clear()
		if (orderFile.exists()) {
			pinyinCharOrder.putAll(parsePinyinCharOrder(orderFile))
		}
		val firstLetterFile = File(dictRoot, "first-letter-candidates.bin")
		firstLetterByKey.clear()
		if (firstLetterFile.exists()) {
			firstLetterByKey.putAll(parseFirstLetterCandidates(firstLetterFile))
		}
		val topJianpinFile = File(dictRoot, "top-jianpin-candidates.bin")
		topJianpinByCode.clear()
		if (topJianpinFile.exists()) {
			topJianpinByCode.putAll(parseTopJianpinCandidates(topJianpinFile))
		}
		val trigramFile = File(dictRoot, "trigram.bin")
		trigramIndex = if (trigramFile.exists()) parseTrigramIndex(trigramFile) else null
		val assocFile = File(dictRoot, "assoc_prefix.bin")
		// Loaded without an existence check, unlike its neighbours; the field holds whatever
		// AssocPrefixIndex.load returns for the file.
		assocPrefixIndex = AssocPrefixIndex.load(assocFile)
		val candidateSuggestFile = File(dictRoot, "candidate-suggest-map.bin")
		candidateSuggestIndex = if (candidateSuggestFile.exists()) {
			CandidateSuggestIndex.load(candidateSuggestFile) ?: CandidateSuggestIndex.EMPTY
		} else {
			CandidateSuggestIndex.EMPTY
		}
		sortedSyllables = buildSortedSyllables(loadedPinyinDict)
		// Cached slices belong to the old root or old file contents, so all of them are dropped,
		// along with pending preload markers.
		simpleTrieCache.clear()
		simpleTrieLRU.clear()
		mixedIndexCache.clear()
		mixedIndexLRU.clear()
		suffixAssocCache.clear()
		suffixAssocLRU.clear()
		suffixJianpinLookupCache.clear()
		suffixJianpinLookupLRU.clear()
		simpleTriePreloadInFlight.clear()
		// The root and fingerprint are recorded only after every table is rebuilt, so if a parser
		// throws, the fast path stays closed and the next call tries the full load again.
		loadedRoot = rootPath
		loadedDictFingerprint = fingerprint
		android.util.Log.w(
			"YanshuoKeyboardPerf",
			"NativePinyinEngine dict reload cleared slice caches previousRoot=$previousLoadedRoot newRoot=$rootPath fingerprintChanged=${previousFingerprint != fingerprint} releasedSimple=$releasedSimple releasedMixed=$releasedMixed"
		)
	}

	/**
	 * Only a single letter a to z is accepted, after lowercasing. A missing or unloadable file
	 * returns null without caching anything, so the next call tries the file again.
	 */
	private fun loadSuffixAssocSlice(firstLetter: String): SuffixAssocIndex? {
		val letter = firstLetter.lowercase()
		if (letter.length != 1 || letter[0] !in 'a'..'z') return null
		if (loadedRoot.isEmpty()) return null
		val cached = suffixAssocCache[letter]
		if (cached != null) {
			markSuffixAssocUsed(letter)
			return cached
		}
		val file = File(File(loadedRoot, "suffix_assoc-slices"), "suffix_assoc-$letter.bin")
		val loaded = SuffixAssocIndex.load(file) ?: return null
		suffixAssocCache[letter] = loaded
		markSuffixAssocUsed(letter)
		return loaded
	}

	/**
	 * Moves the letter to the end of the use list, then evicts from the front; with a to h cached,
	 * using i evicts a unless a was used more recently than the others.
	 */
	private fun markSuffixAssocUsed(letter: String) {
		suffixAssocLRU.remove(letter)
		suffixAssocLRU.add(letter)
		while (suffixAssocLRU.size > SUFFIX_ASSOC_CACHE_LIMIT) {
			val evict = suffixAssocLRU.removeAt(0)
			suffixAssocCache.remove(evict)
		}
	}

	/**
	 * Same letter checks, caching and retry rules as loadSuffixAssocSlice, applied to the jianpin
	 * lookup slices.
	 */
	private fun loadSuffixJianpinLookupSlice(firstLetter: String): SuffixJianpinLookupIndex? {
		val letter = firstLetter.lowercase()
		if (letter.length != 1 || letter[0] !in 'a'..'z') return null
		if (loadedRoot.isEmpty()) return null
		val cached = suffixJianpinLookupCache[letter]
		if (cached != null) {
			markSuffixJianpinLookupUsed(letter)
			return cached
		}
		val file = File(
			File(loadedRoot, "suffix_jianpin_lookup-slices"),
			"suffix_jianpin_lookup-$letter.bin"
		)
		val loaded = SuffixJianpinLookupIndex.load(file) ?: return null
		suffixJianpinLookupCache[letter] = loaded
		markSuffixJianpinLookupUsed(letter)
		return loaded
	}

	/**
	 * Same LRU step as markSuffixAssocUsed, with its own limit and list.
	 */
	private fun markSuffixJianpinLookupUsed(letter: String) {
		suffixJianpinLookupLRU.remove(letter)
		suffixJianpinLookupLRU.add(letter)
		while (suffixJianpinLookupLRU.size > SUFFIX_JIANPIN_LOOKUP_CACHE_LIMIT) {
			val evict = suffixJianpinLookupLRU.removeAt(0)
			suffixJianpinLookupCache.remove(evict)
		}
	}

	/**
	 * Returns characters read as one full syllable. Without a precomputed order it scans all of
	 * charMap in id order. take(limit) runs before sorting, so the limit picks the first rows in
	 * the stored order, and only those rows are then sorted.
	 */
	private fun querySinglePinyin(pinyin: String, limit: Int): List<NativePinyinCandidate> {
		val pinyinId = pinyinToId[pinyin] ?: return emptyList()
		// Each id is checked again for the syllable, so order entries whose char no longer reads
		// as this pinyin are skipped.
		val order = pinyinCharOrder[pinyinId] ?: IntArray(charMap.size) { id ->
			if (charMap[id].pinyins.contains(pinyin)) id else -1
		}.filter { it >= 0 }.toIntArray()
		return order.asSequence()
			.mapNotNull { charId ->
				val entry = charEntry(charId) ?: return@mapNotNull null
				if (!entry.pinyins.contains(pinyin)) return@mapNotNull null
				NativePinyinCandidate(
					word = entry.glyph,
					pinyin = pinyin,
					freq = frequencyFor(entry, pinyin),
					charIds = intArrayOf(charId)
				)
			}
			.take(limit)
			.sortedWith(Comparator { left, right ->
				when {
					left.freq > right.freq -> -1
					left.freq < right.freq -> 1
					left.word == right.word -> 0
					left.word < right.word -> -1
					else -> 1
				}
			})
			.toList()
	}

	/**
	 * Gives the reading of a known word as a single candidate. Each char must be in glyphToCharId
	 * and have at least one reading, or the result is empty. The first reading of each char is
	 * used and their frequencies are summed. For two chars read ni and hao, pinyin becomes "ni
	 * hao" and matchedInput the normalized "nihao".
	 */
	private fun queryWordPinyin(word: String): List<NativePinyinCandidate> {
		if (word.isEmpty()) return emptyList()
		var frequency = 0L
		val pinyins = mutableListOf<String>()
		word.forEach { char ->
			val entry = findCharEntry(char.toString()) ?: return emptyList()
			val pinyin = entry.pinyins.firstOrNull() ?: return emptyList()
			frequency += entry.frequency
			pinyins.add(pinyin)
		}
		return listOf(
			NativePinyinCandidate(
				word = word,
				pinyin = pinyins.joinToString(" "),
				freq = frequency,
				matchedInput = normalizeInput(pinyins.joinToString("")),
				matchSource = "wordPinyin"
			)
		)
	}

	/**
	 * Looks up words that follow a head of one to three chars. Every head char must be known, and
	 * the limit is capped at 20. Tails with unknown char ids or with ids already seen are dropped,
	 * and their text is produced later by the providers.
	 */
	private fun queryWordAssociation(selectedWord: String, limit: Int): List<NativePinyinCandidate> {
		val index = assocPrefixIndex ?: return emptyList()
		val headDisplay = selectedWord.trim()
		if (headDisplay.isEmpty() || headDisplay.length > 3) return emptyList()
		val keyIds = charIdsForWord(headDisplay, maxLen = 3)
		if (keyIds.isEmpty()) return emptyList()
		val cappedLimit = limit.coerceAtMost(20)
		val tails = lookupAssocPrefixTails(index, keyIds, cappedLimit) ?: return emptyList()
		val seen = LinkedHashSet<NativeWordIdentity>()
		return tails.asSequence()
			.filter { hasValidWordCharIds(it.tailCharIds) && seen.add(NativeWordIdentity(it.tailCharIds)) }
			.map { tail ->
				NativePinyinCandidate(
					word = "",
					pinyin = "",
					freq = tail.score,
					matchedInput = headDisplay,
					matchSource = "assocPrefix",
					charIds = tail.tailCharIds,
					wordProvider = { wordForCharIds(tail.tailCharIds) },
					pinyinProvider = { pinyinForCharIds(tail.tailCharIds) }
				)
			}
			.take(cappedLimit)
			.toList()
	}

	/** 从最长前缀（至多 3 字）开始逐级缩短，返回第一个非空的联想结果 */
	private fun lookupAssocPrefixTails(
		index: AssocPrefixIndex,
		keyIdsFull: IntArray,
		limit: Int
	): List<AssocPrefixTail>? {
		// With three key ids a, b, c it tries [a, b, c], then [a, b], then [a], and returns null
		// when all three lookups are empty.
		val kmax = minOf(3, keyIdsFull.size)
		for (klen in kmax downTo 1) {
			val tails = index.lookup(keyIdsFull.copyOfRange(0, klen), limit)
			if (tails.isNotEmpty()) {
				return tails
			}
		}
		return null
	}

	/**
	 * Raises candidates whose first character follows the two context characters in the trigram
	 * index. The boost is the trigram value times the highest frequency among one- or two-char
	 * candidates, integer-divided by 131070. For a value of 100 and a top frequency of 262140 that
	 * adds 200. The list is re-sorted only when some candidate was boosted.
	 */
	private fun applyTrigramBoostForAssociationTails(
		candidates: List<NativePinyinCandidate>,
		prevPrevChar: String,
		prevChar: String
	): List<NativePinyinCandidate> {
		val index = trigramIndex ?: return candidates
		// Both context characters are needed for a trigram lookup, so missing context returns the
		// list unchanged.
		if (candidates.isEmpty() || prevPrevChar.isEmpty() || prevChar.isEmpty()) return candidates
		// 加权基准：一到两字候选中的最高词频，至少为 1
		var maxFreq = 1L
		for (c in candidates) {
			if (c.word.isNotEmpty() && c.word.length <= 2 && c.freq > maxFreq) {
				maxFreq = c.freq
			}
		}
		if (maxFreq <= 0L) return candidates
		var boosted = false
		val result = candidates.map { c ->
			if (c.word.isEmpty()) return@map c
			// The lookup uses the candidate's first character.
			val lastChar = c.word.substring(0, 1)
			val next = lookupTrigram(index, prevPrevChar, prevChar, lastChar)
			if (next > 0) {
				boosted = true
				c.copy(c.freq + next * maxFreq / 131070)
			} else {
				c
			}
		}
		// When nothing was boosted, the original list is returned as it was.
		if (!boosted) return candidates
		return result.sortedByDescending { it.freq }.toList()
	}

	/**
	 * Returns true only for a pure-simple, exact-match query of at least five letters that has a
	 * trie node and already has 20 or more rows; for example a six-letter input with 25 exact rows
	 * skips the adaptive supplemental stages.
	 */
	private fun shouldSkipSupplemental(
		input: String,
		queryIntent: SimplePinyinQueryIntent,
		prefixMatch: Boolean,
		exactNodeId: Int,
		resultCount: Int,
	): Boolean {
		if (queryIntent != SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY) return false
		if (prefixMatch) return false
		// No exact trie node: keep the supplemental stages.
		if (exactNodeId < 0) return false
		if (input.length < 5) return false
		return resultCount >= 20
	}

	/**
	 * Reads jianpin rows from the slice for the first letter, with the rest of the input as the
	 * trie key; "bjdx" uses slice b and key "jdx". Rows with invalid or repeated char ids are
	 * dropped. The supplemental stages then fill the list up to the limit with composed
	 * prefix-plus-tail words. Cancellation at any polled point returns an empty list rather than a
	 * partial one.
	 */
	private fun querySimplePinyinRows(
		input: String,
		limit: Int,
		prefixMatch: Boolean,
		queryIntent: SimplePinyinQueryIntent =
			SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY
	): List<NativePinyinCandidate> {
		if (activeCandidateQueryCancelled()) return emptyList()
		if (input.isEmpty()) return emptyList()
		val letter = input.substring(0, 1)
		val reader = loadSimpleTrieSlice(letter) ?: return emptyList()
		val key = input.substring(1)
		val nodeId = resolveSimpleTrieNode(reader, key)
		// With prefixMatch the best rows under the node and its descendants are collected; without
		// it only rows stored on the exact node are read; a missing node yields no rows in both
		// cases.
		val prefixRaw = if (prefixMatch) {
			if (nodeId >= 0) {
				collectSimpleTriePrefixTopCandidates(reader, nodeId, limit) { activeCandidateQueryCancelled() }
			} else {
				emptyList()
			}
		} else {
			if (nodeId >= 0) readSimpleTrieCandidates(reader, nodeId, limit) else emptyList()
		}
		val seen = LinkedHashSet<NativeWordIdentity>()
		val prefix = mutableListOf<NativePinyinCandidate>()
		var cq = 0
		for (candidate in prefixRaw) {
			// The post-increment and mask poll the cancel predicate on the 1st, 65th, 129th row
			// and so on, keeping the check off most iterations.
			if (((cq++) and 0x3F) == 0 && activeCandidateQueryCancelled()) return emptyList()
			if (prefix.size >= limit) break
			if (!hasValidWordCharIds(candidate.charIds)) continue
			if (!seen.add(NativeWordIdentity(candidate.charIds))) continue
			prefix += NativePinyinCandidate(
				word = "",
				pinyin = "",
				freq = candidate.frequency,
				posId = candidate.posId,
				tag = candidate.tag,
				matchedInput = input,
				matchSource = "simplePinyinRows",
				charIds = candidate.charIds,
				wordProvider = { wordForCharIds(candidate.charIds) },
				pinyinProvider = {
					pinyinForCharIds(candidate.charIds, input).ifEmpty { input }
				}
			)
		}
		// The seen set built above is passed on, so composed words that repeat a direct row's char
		// ids are not added a second time.
		expandSupplementalSimplePinyinCandidates(
			input = input,
			prefixRows = prefixRaw,
			limit = limit,
			seen = seen,
			out = prefix,
			skipAdaptiveStages = shouldSkipSupplemental(
				input, queryIntent, prefixMatch, nodeId, prefix.size,
			),
		)
		if (prefixMatch && prefix.size > limit) return prefix.take(limit)
		return prefix
	}

	/**
	 * Appends prefix row + suffix tail as one composed candidate when the tail fits the typed remainder
	 * and the composed word has not been seen yet.
	 */
	private fun appendComposed(
		sharedSeen: MutableSet<NativeWordIdentity>,
		input: String,
		out: MutableList<NativePinyinCandidate>,
		prefixSeg: SimpleTrieCandidate,
		rem: SupplementalTailCandidate,
		combinedTailJianpin: String,
		wordPinyinHintKey: String = ""
	) {
		if (!remainderAllowsTail(combinedTailJianpin, rem.tailJianpin)) return
		val composedIds = prefixSeg.charIds + rem.remainderCharIds
		if (!hasValidWordCharIds(composedIds)) return
		if (!sharedSeen.add(NativeWordIdentity(composedIds))) return
		val hintKey = if (
			wordPinyinHintKey.isNotEmpty() &&
			combinedTailJianpin != rem.tailJianpin &&
			combinedTailJianpin.isNotEmpty()
		) {
			wordPinyinHintKey
		} else {
			input
		}
		out += NativePinyinCandidate(
			word = "",
			pinyin = "",
			freq = rem.frequency,
			posId = rem.posId,
			tag = 0,
			matchedInput = hintKey,
			matchSource = "supplemental_suffix",
			charIds = composedIds,
			wordProvider = { wordForCharIds(composedIds) },
			pinyinProvider = {
				pinyinForComposedCandidate(composedIds, hintKey).ifEmpty { hintKey }
			}
		)
	}

	/**
	 * Fills [out] up to [limit] with prefix + suffix-tail compositions. The input is split into u + r
	 * at every position: first the full jianpin bucket, then adaptive tails on u's trie rows; then
	 * adaptive tails on [prefixRows]; and, with [includeBorrowSourceCompositions], tails matched
	 * against r for u's trie rows. [skipAdaptiveStages] keeps only the jianpin bucket lookups.
	 */
	private fun expandSupplementalSimplePinyinCandidates(
		input: String,
		prefixRows: List<SimpleTrieCandidate>,
		limit: Int,
		seen: MutableSet<NativeWordIdentity>,
		out: MutableList<NativePinyinCandidate>,
		includeBorrowSourceCompositions: Boolean = false,
		skipAdaptiveStages: Boolean = false,
	) {
		// The input goes through three stages, each stopping as soon as out reaches limit: the
		// split buckets, tails after the collected prefix rows, and borrowed-prefix compositions.
		// Only a to z input is handled; any other character leaves out unchanged.
		if (out.size >= limit) return
		val q = input.lowercase()
		if (q.isEmpty() || q.any { it !in 'a'..'z' }) return

		if (q.length >= 2) {
			// For "bjdx" the splits are u=bjd with r=x, then u=bj with r=dx, then u=b with r=jdx,
			// so longer prefixes are tried first; fl is always the input's first letter.
			for (splitAt in q.length - 1 downTo 1) {
				if (activeCandidateQueryCancelled() || out.size >= limit) return
				val u = q.substring(0, splitAt)
				val r = q.substring(splitAt)
				val fl = u.substring(0, 1)
				val lookup = loadSuffixJianpinLookupSlice(fl)
				val tails = loadSuffixAssocSlice(fl)
				if (lookup != null && tails != null) {
					val starts = lookup.lookup(u, r)
					if (starts.isNotEmpty()) {
						val beforeFull = out.size
						var cs = 0
						for (rg in starts) {
							// The bucket loop polls cancellation every 64 ranges and also stops
							// once the limit is reached.
							if (((cs++ and 0x3F) == 0 && activeCandidateQueryCancelled()) || out.size >= limit) return
							val tail = tails.tail(rg.tailByteOffset) ?: continue
							appendComposed(
								sharedSeen = seen,
								input = q,
								out = out,
								prefixSeg = SimpleTrieCandidate(rg.prefixCharIds, 1000, tail.posId, tag = 0),
								rem = tail,
								combinedTailJianpin = r,
								wordPinyinHintKey = u
							)
						}
						// A split whose bucket added at least one candidate skips the adaptive
						// stage and moves on to the next split.
						if (out.size > beforeFull) continue
					}
				}

				// Bucket gave nothing: adaptive tails for u's trie rows, matched against r.
				if (!skipAdaptiveStages) {
					// Missing slices or an unresolvable u skip just this split, not the whole
					// expansion.
					val adaptiveTails = loadSuffixAssocSlice(fl) ?: continue
					val reader = loadSimpleTrieSlice(fl) ?: continue
					val node = resolveSimpleTrieNodeForQuery(reader, u.substring(1))
					if (node < 0) continue
					var segCount = 0
					// The number of prefix rows read for u depends on the input length through
					// supplementalAdaptivePrefixRowLimit; polling here happens every 32 rows.
					for (seg in readSimpleTrieCandidates(reader, node, supplementalAdaptivePrefixRowLimit(q.length))) {
						if ((segCount++ and 0x1F) == 0 && activeCandidateQueryCancelled()) return
						var ex = 0
						// Each prefix row may contribute at most as many tails as there are free
						// slots left, and tailsAdaptive matches them against the remainder r.
						for (rem in adaptiveTails.tailsAdaptive(seg.charIds, limit - out.size, r)) {
							if ((ex++ and 0x3F) == 0 && activeCandidateQueryCancelled()) return
							appendComposed(
								sharedSeen = seen,
								input = q,
								out = out,
								prefixSeg = seg,
								rem = rem,
								combinedTailJianpin = r,
								wordPinyinHintKey = u
							)
							if (out.size >= limit) return
						}
					}
				}
			}
		}

		// Tails appended to the already collected prefix rows.
		if (!skipAdaptiveStages && out.size < limit) {
			val headLetter = q.substring(0, 1)
			val tails = loadSuffixAssocSlice(headLetter)
			if (tails != null) {
				var ch = 0
				for (seg in prefixRows) {
					if (((ch++ and 0x1F) == 0 && activeCandidateQueryCancelled()) || out.size >= limit) return
					var ex = 0
					for (rem in tails.tailsAdaptive(seg.charIds, minOf(24, limit - out.size))) {
						if ((ex++ and 0x3F) == 0 && activeCandidateQueryCancelled()) return
						appendComposed(
							sharedSeen = seen,
							input = q,
							out = out,
							prefixSeg = seg,
							rem = rem,
							combinedTailJianpin = ""
						)
						if (out.size >= limit) return
					}
				}
			}
		}

		// Borrowed-prefix compositions: u's trie rows with tails matched against r.
		if (!skipAdaptiveStages && includeBorrowSourceCompositions && q.length >= 2) {
			for (i in q.length - 1 downTo 1) {
				if (activeCandidateQueryCancelled() || out.size >= limit) return
				val u = q.substring(0, i)
				val remS = q.substring(i)
				val letterU = u.substring(0, 1)
				val tailsU = loadSuffixAssocSlice(letterU) ?: continue
				val sliceU = loadSimpleTrieSlice(letterU) ?: continue
				val nodeU = resolveSimpleTrieNodeForQuery(sliceU, u.substring(1))
				if (nodeU < 0) continue
				var segCount = 0
				for (seg in readSimpleTrieCandidates(sliceU, nodeU, 12)) {
					if ((segCount++ and 0x1F) == 0 && activeCandidateQueryCancelled()) return
					var ex = 0
					for (rem in tailsU.tailsAdaptive(
						seg.charIds,
						minOf(48, limit - out.size),
						remS
					)) {
						if ((ex++ and 0x3F) == 0 && activeCandidateQueryCancelled()) return
						appendComposed(
							sharedSeen = seen,
							input = q,
							out = out,
							prefixSeg = seg,
							rem = rem,
							combinedTailJianpin = remS,
							wordPinyinHintKey = u
						)
						if (out.size >= limit) return
					}
				}
			}
		}
	}

	/** A tail is allowed when there is no remainder, its jianpin equals the remainder,
	 * or a remainder of two or more letters is a prefix of its jianpin. */
	private fun remainderAllowsTail(r: String, tailJianpin: String): Boolean {
		if (r.isEmpty()) return true
		if (tailJianpin == r) return true
		if (r.length >= 2 && tailJianpin.startsWith(r)) return true
		return false
	}

	/**
	 * Like querySimplePinyinRows with prefix collection, but it resolves the node with
	 * resolveSimpleTrieNodeForQuery and returns nothing when no node exists. Its candidates carry
	 * no matchedInput or matchSource. The supplemental stages always run, including
	 * borrowed-prefix compositions. The final take caps the list at limit.
	 */
	private fun querySimplePinyinPrefixTopRows(
		input: String,
		limit: Int
	): List<NativePinyinCandidate> {
		if (activeCandidateQueryCancelled()) return emptyList()
		if (input.isEmpty()) return emptyList()
		val letter = input.substring(0, 1)
		val reader = loadSimpleTrieSlice(letter) ?: return emptyList()
		val key = input.substring(1)
		val node = resolveSimpleTrieNodeForQuery(reader, key)
		if (node < 0) return emptyList()
		val prefixRaw = collectSimpleTriePrefixTopCandidates(reader, node, limit) { activeCandidateQueryCancelled() }
		val seen = LinkedHashSet<NativeWordIdentity>()
		val prefix = mutableListOf<NativePinyinCandidate>()
		var squ = 0
		for (candidate in prefixRaw) {
			if (((squ++) and 0x3F) == 0 && activeCandidateQueryCancelled()) return emptyList()
			if (prefix.size >= limit) break
			if (!hasValidWordCharIds(candidate.charIds)) continue
			if (!seen.add(NativeWordIdentity(candidate.charIds))) continue
			prefix += NativePinyinCandidate(
				word = "",
				pinyin = "",
				freq = candidate.frequency,
				posId = candidate.posId,
				tag = candidate.tag,
				charIds = candidate.charIds,
				wordProvider = { wordForCharIds(candidate.charIds) },
				pinyinProvider = { pinyinForCharIds(candidate.charIds).ifEmpty { input } }
			)
		}
		expandSupplementalSimplePinyinCandidates(
			input = input,
			prefixRows = prefixRaw,
			limit = limit,
			seen = seen,
			out = prefix,
			includeBorrowSourceCompositions = true,
		)
		if (prefix.size > limit) return prefix.take(limit)
		return prefix
	}

	/**
	 * Rows keep their stored order and frequency; rows whose char id or pinyin id does not resolve
	 * are dropped before the limit is applied.
	 */
	private fun queryFirstLetter(letter: String, limit: Int): List<NativePinyinCandidate> {
		val rows = firstLetterByKey[letter] ?: return emptyList()
		return rows.asSequence()
			.mapNotNull { row ->
				val entry = charEntry(row.charId) ?: return@mapNotNull null
				val pinyin = pinyinById(row.pinyinId)
				if (pinyin.isEmpty()) return@mapNotNull null
				NativePinyinCandidate(
					word = entry.glyph,
					pinyin = pinyin,
					freq = row.frequency,
					posId = row.posId,
					tag = row.tag,
					charIds = intArrayOf(row.charId)
				)
			}
			.take(limit)
			.toList()
	}

	/**
	 * Only two lowercase letters a to z produce a key; "bj" maps to 1 * 26 + 9 = 35, and an
	 * uppercase or non-letter input returns an empty list.
	 */
	private fun queryTopJianpin(input: String, limit: Int): List<NativePinyinCandidate> {
		if (input.length != 2) return emptyList()
		val first = input[0].code - 'a'.code
		val second = input[1].code - 'a'.code
		if (first !in 0..25 || second !in 0..25) return emptyList()
		// Rows keep their stored order; their text comes from the providers, and the pinyin is
		// built from the row's pinyin ids.
		val rows = topJianpinByCode[first * 26 + second] ?: return emptyList()
		return rows.asSequence()
			.mapNotNull { row ->
				if (!hasValidWordCharIds(row.charIds)) return@mapNotNull null
				NativePinyinCandidate(
					word = "",
					pinyin = "",
					freq = row.frequency,
					posId = row.posId,
					tag = row.tag,
					charIds = row.charIds,
					wordProvider = { wordForCharIds(row.charIds) },
					pinyinProvider = { pinyinIdsToString(row.pinyinIds) }
				)
			}
			.take(limit)
			.toList()
	}

	/**
	 * Works like the association-tail boost, but only for candidates that start with selectedWord.
	 * The character after selectedWord is looked up, so for selectedWord 我们 and candidate 我们的 the
	 * lookup uses 的. The base is the highest frequency among candidates whose tail is one or two
	 * characters.
	 */
	private fun applyTrigramBoostIfNeeded(
		candidates: List<NativePinyinCandidate>,
		selectedWord: String,
		prevPrevChar: String,
		prevChar: String
	): List<NativePinyinCandidate> {
		val index = trigramIndex ?: return candidates
		if (candidates.isEmpty() || selectedWord.isEmpty() || prevPrevChar.isEmpty() || prevChar.isEmpty()) return candidates
		// 加权基准：以 selectedWord 开头、尾部一到两字的候选中的最高词频，至少为 1
		var maxWordFreq = 1L
		for (candidate in candidates) {
			if (!candidate.word.startsWith(selectedWord)) continue
			val tail = candidate.word.substring(selectedWord.length)
			if (tail.isNotEmpty() && tail.length <= 2 && candidate.freq > maxWordFreq) {
				maxWordFreq = candidate.freq
			}
		}
		if (maxWordFreq <= 0L) return candidates
		var boosted = false
		val rescored = candidates.map { candidate ->
			if (!candidate.word.startsWith(selectedWord)) return@map candidate
			val tail = candidate.word.substring(selectedWord.length)
			if (tail.isEmpty()) return@map candidate
			val nextChar = tail.substring(0, 1)
			val hit = lookupTrigram(index, prevPrevChar, prevChar, nextChar)
			if (hit <= 0) return@map candidate
			boosted = true
			// The trigram value is converted to Long before multiplying, so the product is
			// computed in Long arithmetic before the division by 131070.
			candidate.copy(candidate.freq + hit.toLong() * maxWordFreq / 131070)
		}
		if (!boosted) return candidates
		return rescored.sortedByDescending { it.freq }.toList()
	}

	/**
	 * Splits continuous input into syllables and queries the mixed index with their initials.
	 * Input that splits into bei and jing gives the jianpin "bj", the map {0=bei, 1=jing} and
	 * typed segments [bei, jing]. Input that cannot be split, or splits into a single syllable,
	 * returns nothing.
	 */
	private fun queryMixedPinyin(input: String, limit: Int): List<NativePinyinCandidate> {
		val segments = splitPinyin(input) ?: return emptyList()
		if (segments.size < 2) return emptyList()
		val combinedSimple = segments.joinToString(separator = "") { it.substring(0, 1) }
		if (combinedSimple.isEmpty()) return emptyList()
		val fullPinyinSegments = segments
			.asSequence()
			.withIndex()
			.associate { (index, segment) -> index to segment }
		return queryMixedSegments(combinedSimple, fullPinyinSegments, segments, limit)
	}

	/**
	 * 把连续无空格输入拆分为音节列表；输入为空、音节表未加载或无解时返回 null。
	 */
	fun splitPinyin(input: String): List<String>? {
		if (input.isEmpty() || sortedSyllables.isEmpty()) return null
		return solveSplitPinyin(input, sortedSyllables)
	}

	/**
	 * Returns rows of the mixed index that match the initials and every typed segment position. A
	 * piece that normalizes to empty is skipped. For any other piece, an unmatched position makes
	 * the whole result empty, which in serviceQuery sends the query back to plain simple-pinyin
	 * rows.
	 */
	private fun queryMixedSegments(
		simplePinyin: String,
		fullPinyinSegments: Map<Int, String>,
		typedSegments: List<String> = emptyList(),
		limit: Int
	): List<NativePinyinCandidate> {
		if (activeCandidateQueryCancelled()) return emptyList()
		if (simplePinyin.isEmpty() || fullPinyinSegments.isEmpty()) return emptyList()
		val letter = simplePinyin.substring(0, 1)
		val slice = loadMixedIndexSlice(letter) ?: return emptyList()
		// 有 typedSegments 时按其下标取片段，否则按 fullPinyinSegments 的键顺序取。
		val pieces = if (typedSegments.isNotEmpty()) {
			typedSegments.mapIndexedNotNull { index, raw ->
				if (activeCandidateQueryCancelled()) return emptyList()
				val normalized = normalizeInput(raw)
				if (normalized.isEmpty()) null else index to normalized
			}
		} else {
			// Without typed segments, positions come from fullMapKeysSorted, and each piece keeps
			// its map key as its position.
			fullMapKeysSorted(fullPinyinSegments).mapNotNull { pos ->
				if (activeCandidateQueryCancelled()) return emptyList()
				val typed = fullPinyinSegments[pos] ?: return@mapNotNull null
				val normalized = normalizeInput(typed)
				if (normalized.isEmpty()) null else pos to normalized
			}
		}
		if (pieces.isEmpty()) return emptyList()
		// MappedTrie 切片由索引自身完成整组片段查询
		if (slice is MixedIndexSlice.MappedTrie) {
			if (activeCandidateQueryCancelled()) return emptyList()
			val matched = slice.index.query(simplePinyin, pieces, limit) { activeCandidateQueryCancelled() }
			if (activeCandidateQueryCancelled()) return emptyList()
			return materializeMixedCandidates(matched, simplePinyin, fullPinyinSegments, limit, "mixed_trie_bucket")
		}
		// Older slice formats are matched one position at a time; intersectMixedEntries then keeps
		// the entries common to all positions.
		val entriesList = ArrayList<List<MixedIndexEntry>>(pieces.size)
		for ((pos, typed) in pieces) {
			if (activeCandidateQueryCancelled()) return emptyList()
			val matched = mixedEntriesForSegment(slice, simplePinyin, pos, typed) ?: return emptyList()
			if (matched.isEmpty()) return emptyList()
			entriesList.add(matched)
		}
		if (entriesList.isEmpty()) return emptyList()
		if (activeCandidateQueryCancelled()) return emptyList()
		val intersected = intersectMixedEntries(entriesList) { activeCandidateQueryCancelled() }
		if (activeCandidateQueryCancelled()) return emptyList()
		return materializeMixedCandidates(intersected, simplePinyin, fullPinyinSegments, limit, "mixed_index")
	}

	/**
	 * 把 MixedIndexEntry 列表按原有顺序物化成 NativePinyinCandidate，不再二次排序。
	 */
	private fun materializeMixedCandidates(
		entries: List<MixedIndexEntry>,
		simplePinyin: String,
		fullPinyinSegments: Map<Int, String>,
		limit: Int,
		matchSource: String,
	): List<NativePinyinCandidate> {
		val out = ArrayList<NativePinyinCandidate>()
		var cm = 0
		for (entry in entries) {
			if (((cm++) and 0x3F) == 0 && activeCandidateQueryCancelled()) return emptyList()
			if (out.size >= limit) break
			if (!hasValidWordCharIds(entry.charIds)) continue
			out += NativePinyinCandidate(
				word = "",
				pinyin = "",
				freq = entry.frequency,
				posId = entry.posId,
				tag = entry.tag,
				matchSource = matchSource,
				charIds = entry.charIds,
				wordProvider = { wordForCharIds(entry.charIds) },
				pinyinProvider = {
					val full = pinyinForCharIds(entry.charIds, fullPinyinSegments)
					full.ifEmpty { pinyinForCharIds(entry.charIds, simplePinyin) }.ifEmpty { simplePinyin }
				}
			)
		}
		return out
	}

	/**
	 * Tries the file as the trie format, then the mapped format, then a legacy full parse. A
	 * missing file, failed mapping or parse error returns null without caching anything, so later
	 * calls try the file again. Loads taking 50 ms or more are logged.
	 */
	private fun loadMixedIndexSlice(firstLetter: String): MixedIndexSlice? {
		val letter = firstLetter.lowercase()
		val cached = mixedIndexCache[letter]
		if (cached != null) {
			markMixedIndexUsed(letter)
			return cached
		}
		val file = File(File(loadedRoot, "mixed_pinyin_index-slices"), "mixed_pinyin_index-$letter.bin")
		if (!file.exists()) return null
		val loadStarted = System.nanoTime()
		val slice = MappedMixedTrieIndex.load(file)?.let { MixedIndexSlice.MappedTrie(it) }
			?: MappedMixedIndex.load(file)?.let { MixedIndexSlice.Mapped(it) }
			?: run {
				val mapped = BinarySlice.mmap(file)
				// When mapping the file fails, the failure is reported and the file is not parsed
				// at all.
				if (mapped == null) {
					// mmap 失败：上报并跳过整文件解析
					NativePinyinMmapFailureReporter.report(
						"mixed_legacy_peek:$letter",
						file.length(),
						file.absolutePath,
						"mmap_failed_skip_parse",
					)
					return null
				}
				// MIF3/MIF4 文件不走旧格式整文件解析
				val magic = mapped.readUtf8(0, 4)
				// Files starting with these magic strings are not parsed as legacy, since they
				// belong to the formats that already failed to load above.
				if (magic == "MIF3" || magic == "MIF4") return null
				try {
					MixedIndexSlice.Parsed(parseMixedIndex(file))
				} catch (e: Exception) {
					null
				}
			}
			?: return null
		val loadedMs = (System.nanoTime() - loadStarted) / 1_000_000.0
		mixedIndexCache[letter] = slice
		markMixedIndexUsed(letter)
		val loadMode = when (slice) {
			is MixedIndexSlice.MappedTrie -> "mmap-mif4-trie"
			is MixedIndexSlice.Mapped -> "mmap-mif3"
			is MixedIndexSlice.Parsed -> "parse-legacy"
		}
		if (loadedMs >= 50.0) {
			android.util.Log.w(
				"YanshuoKeyboardPerf",
				"NativePinyinEngine mixed slice cold load letter=$letter loadMs=${"%.2f".format(loadedMs)} fileBytes=${file.length()} mappedBytes=${slice.fileBytes} loadMode=$loadMode dictRoot=$loadedRoot cacheCount=${mixedIndexCache.size}"
			)
		}
		return slice
	}

	/**
	 * Returns null for trie slices, and mixedEntriesForSegment never calls this for them.
	 */
	private fun mixedEntries(slice: MixedIndexSlice, key: String): List<MixedIndexEntry>? {
		return when (slice) {
			is MixedIndexSlice.Mapped -> slice.index.entriesForKey(key)
			is MixedIndexSlice.Parsed -> mixedEntriesParsed(slice.index, key)
			// MappedTrie 走 query() 通道，mixedEntries(key) 不是它的 API；返回 null。
			is MixedIndexSlice.MappedTrie -> null
		}
	}

	/**
	 * The key's entries occupy a contiguous range given by keyEntryStart and keyEntryCount; an
	 * unknown key and a zero count both give null.
	 */
	private fun mixedEntriesParsed(index: MixedIndex, key: String): List<MixedIndexEntry>? {
		val keyIdx = index.keyToIndex[key] ?: return null
		val entryStart = index.keyEntryStart[keyIdx].toInt()
		val entryCount = index.keyEntryCount[keyIdx].toInt()
		if (entryCount <= 0) return null
		val rows = ArrayList<MixedIndexEntry>(entryCount)
		var i = 0
		while (i < entryCount) {
			rows.add(readMixedIndexEntry(index, entryStart + i))
			i++
		}
		return rows
	}

	/**
	 * Returns the exact key "jianpin_typed_pos" when it has entries. Otherwise it walks shorter
	 * and shorter prefixes of the typed segment, collecting up to 100 distinct keys; for typed
	 * "bei" at position 0 under "bj" it looks up "bj_0_bei", then "bj_0_be", then "bj_0_b".
	 */
	private fun mixedCandidateKeysParsed(
		index: MixedIndex,
		jianpin: String,
		pos: Int,
		typedSegment: String
	): List<String> {
		val typed = normalizeInput(typedSegment)
		if (typed.isEmpty()) return emptyList()
		val exactKey = "${jianpin}_${typed}_$pos"
		if (mixedEntriesParsed(index, exactKey) != null) return listOf(exactKey)
		val out = ArrayList<String>()
		val seen = LinkedHashSet<String>()
		var prefixLen = typed.length
		while (prefixLen > 0 && out.size < 100) {
			val prefix = typed.substring(0, prefixLen)
			for (key in index.segmentKeyToIndexKeys[mixedSegmentLookupKey(jianpin, pos, prefix)].orEmpty()) {
				if (out.size >= 100) break
				if (seen.add(key)) out.add(key)
			}
			prefixLen -= 1
		}
		return out
	}

	/**
	 * Reads segment-and-position pairs from a key; "bj_bei_0_jing_1_wl2" gives {0=bei, 1=jing}
	 * with wordLen 2. Parsing stops at a wlN or rkN token or at a token without a numeric position
	 * after it, and a key without the jianpin prefix gives no segments.
	 */
	private fun parseMixedIndexKeySegments(key: String, jianpin: String): ParsedMixedKey {
		val prefix = "${jianpin}_"
		if (!key.startsWith(prefix)) return ParsedMixedKey(emptyMap(), null)
		val body = key.removePrefix(prefix)
		val tokens = body.split("_")
		val segments = linkedMapOf<Int, String>()
		var wordLen: Int? = null
		var index = 0
		while (index < tokens.size) {
			val token = tokens[index]
			if (token.startsWith("wl") && token.length > 2) {
				wordLen = token.substring(2).toIntOrNull()
				break
			}
			if (token.startsWith("rk") && token.length > 2 && token.substring(2).toIntOrNull() != null) {
				break
			}
			if (index + 1 >= tokens.size) break
			val segmentPos = tokens[index + 1].toIntOrNull() ?: break
			segments[segmentPos] = token
			index += 2
		}
		return ParsedMixedKey(segments, wordLen)
	}

	private fun mixedSegmentLookupKey(jianpin: String, pos: Int, segment: String): String {
		return "${jianpin}_${pos}_${segment}"
	}

	/**
	 * An exact match scores 1000 plus its length, a segment that is a prefix of the input or the
	 * reverse scores the shorter length, and anything else scores -1; against typed "bei", the
	 * segments "bei", "be" and "beij" score 1003, 2 and 3.
	 */
	private fun mixedSegmentMatchScore(segment: String, typed: String): Int {
		if (segment.isEmpty() || typed.isEmpty()) return -1
		return when {
			segment == typed -> 1000 + segment.length
			typed.startsWith(segment) -> segment.length
			segment.startsWith(typed) -> typed.length
			else -> -1
		}
	}

	/**
	 * Keeps only the entries of the keys with the highest score for this position, merging keys
	 * that tie. Entries whose length differs from the key's wordLen, or whose char ids were
	 * already seen, are dropped. Returns null rather than an empty list when nothing remains.
	 */
	private fun mixedEntriesForSegment(
		slice: MixedIndexSlice,
		jianpin: String,
		pos: Int,
		typed: String
	): List<MixedIndexEntry>? {
		val normalizedTyped = normalizeInput(typed)
		if (normalizedTyped.isEmpty()) return null

		val candidateKeys = when (slice) {
			is MixedIndexSlice.MappedTrie -> return null // MappedTrie 不走该 fallback；由 queryMixedSegments 上 query() 单独路由
			is MixedIndexSlice.Mapped -> slice.index.candidateKeys(jianpin, pos, normalizedTyped)
			is MixedIndexSlice.Parsed -> mixedCandidateKeysParsed(slice.index, jianpin, pos, normalizedTyped)
		}
		var bestScore = -1
		val out = ArrayList<MixedIndexEntry>()
		val seenWordKeys = LinkedHashSet<String>()
		candidateKeys.forEach { key ->
			val parsed = parseMixedIndexKeySegments(key, jianpin)
			val bucketSegment = parsed.segments[pos] ?: return@forEach
			val score = mixedSegmentMatchScore(bucketSegment, normalizedTyped)
			// A lower score is skipped at once, while a higher score below discards everything
			// collected so far.
			if (score < 0 || score < bestScore) return@forEach
			val entries = mixedEntries(slice, key).orEmpty()
			if (entries.isEmpty()) return@forEach
			if (score > bestScore) {
				bestScore = score
				out.clear()
				seenWordKeys.clear()
			}
			entries.forEach { entry ->
				if (parsed.wordLen != null && entry.charIds.size != parsed.wordLen) return@forEach
				if (seenWordKeys.add(charIdsKey(entry.charIds))) {
					out.add(entry)
				}
			}
		}
		return out.takeIf { it.isNotEmpty() }
	}

	/**
	 * An id outside the syllable table yields an empty string instead of throwing.
	 */
	private fun pinyinById(id: Int): String = pinyinDict.getOrElse(id) { "" }

	/**
	 * Unknown ids are dropped, so the result may have fewer syllables than there are ids.
	 */
	private fun pinyinIdsToString(ids: IntArray): String =
		ids.asSequence()
			.map(::pinyinById)
			.filter(String::isNotEmpty)
			.joinToString(" ")

	/**
	 * Sums fileBytes over the cached readers, reported in the prepare and trim payloads.
	 */
	private fun simpleTrieMappedBytes(): Long {
		var total = 0L
		for (reader in simpleTrieCache.values) {
			total += reader.fileBytes.toLong()
		}
		return total
	}

	private fun mixedIndexMappedBytes(): Long {
		var total = 0L
		for (slice in mixedIndexCache.values) {
			total += slice.fileBytes.toLong()
		}
		return total
	}

	/**
	 * Result of parseMixedIndexKeySegments; wordLen is null when the key has no valid wl token.
	 */
	private data class ParsedMixedKey(
		val segments: Map<Int, String>,
		val wordLen: Int?
	)

	/**
	 * Same remove, append and trim-from-front pattern as the suffix caches, here also removing the
	 * evicted reader from simpleTrieCache.
	 */
	private fun markSimpleTrieUsed(letter: String) {
		simpleTrieLRU.remove(letter)
		simpleTrieLRU.add(letter)
		while (simpleTrieLRU.size > SIMPLE_TRIE_CACHE_LIMIT) {
			val evict = simpleTrieLRU.removeAt(0)
			simpleTrieCache.remove(evict)
		}
	}

	/**
	 * Same LRU pattern for mixed slices; with a limit of 3 the fourth distinct letter evicts the
	 * least recently used one.
	 */
	private fun markMixedIndexUsed(letter: String) {
		mixedIndexLRU.remove(letter)
		mixedIndexLRU.add(letter)
		while (mixedIndexLRU.size > MIXED_INDEX_CACHE_LIMIT) {
			val evict = mixedIndexLRU.removeAt(0)
			mixedIndexCache.remove(evict)
		}
	}

	/**
	 * Queues one background load of both the SimpleTrie and mixed slices for a letter. The
	 * in-flight set is checked and updated under the lock so that the same letter is not queued
	 * twice. The task takes the lock itself, logs any failure instead of rethrowing, and always
	 * removes its letter again.
	 */
	private fun scheduleLetterSlicePreload(letter: String) {
		val normalized = letter.lowercase()
		if (normalized.length != 1 || !isAsciiLetters(normalized)) return
		// loadedRoot is read here before the lock is taken.
		if (loadedRoot.isEmpty()) return
		synchronized(this) {
			if (simpleTriePreloadInFlight.contains(normalized)) return
			simpleTriePreloadInFlight.add(normalized)
		}
		slicePreloadExecutor.execute {
			try {
				synchronized(this@YanshuoNativePinyinEngineImpl) {
					loadSimpleTrieSlice(normalized)
					loadMixedIndexSlice(normalized)
				}
			} catch (e: Throwable) {
				android.util.Log.w(
					"YanshuoKeyboardPerf",
					"NativePinyinEngine letter slice preload failed letter=$normalized error=${e.message ?: "unknown"}"
				)
			} finally {
				synchronized(this@YanshuoNativePinyinEngineImpl) {
					simpleTriePreloadInFlight.remove(normalized)
				}
			}
		}
	}

	/**
	 * Slices are looked up by the exact string given, with no lowercasing. A missing file is
	 * logged and returns null, and neither a missing file nor a failed load is cached, so later
	 * queries retry. A hit moves the letter to the most recently used end.
	 */
	private fun loadSimpleTrieSlice(first: String): SimpleTrieReader? {
		val cached = simpleTrieCache[first]
		if (cached != null) {
			markSimpleTrieUsed(first)
			return cached
		}
		val file = File(File(loadedRoot, "simple_pinyin_index-slices"), "simple_pinyin_index-$first.bin")
		if (!file.exists()) {
			android.util.Log.w(
				"YanshuoKeyboardPerf",
				"NativePinyinEngine simple slice missing letter=$first dictRoot=$loadedRoot path=${file.absolutePath}"
			)
			return null
		}
		val loadStarted = System.nanoTime()
		val slice = MappedSimpleTrie.load(file) ?: return null
		val loadedMs = (System.nanoTime() - loadStarted) / 1_000_000.0
		simpleTrieCache[first] = slice
		markSimpleTrieUsed(first)
		if (loadedMs >= 50.0) {
			android.util.Log.w(
				"YanshuoKeyboardPerf",
				"NativePinyinEngine simple slice cold load letter=$first loadMs=${"%.2f".format(loadedMs)} fileBytes=${file.length()} loadMode=${slice.loadMode} dictRoot=$loadedRoot cacheCount=${simpleTrieCache.size}"
			)
		}
		return slice
	}

	private fun charEntry(id: Int): CharEntry? = charMap.getOrNull(id)

	private fun findCharEntry(glyph: String): CharEntry? = glyphToCharId[glyph]?.let(::charEntry)

	/**
	 * Maps each UTF-16 char to its id, up to maxLen chars. For a four-char word with maxLen 3 only
	 * the first three chars are mapped. Any unknown char returns an empty array rather than a
	 * partial one.
	 */
	private fun charIdsForWord(word: String, maxLen: Int = Int.MAX_VALUE): IntArray {
		if (word.isEmpty() || maxLen <= 0) return IntArray(0)
		val ids = mutableListOf<Int>()
		var i = 0
		while (i < word.length && ids.size < maxLen) {
			val glyph = word.substring(i, i + 1)
			val charId = glyphToCharId[glyph] ?: return IntArray(0)
			ids.add(charId)
			i += 1
		}
		return ids.toIntArray()
	}

	/** 依次尝试：按音节拆分匹配各字读音、按输入首字母匹配、词典首选读音；都失败时返回 typedInput。 */
	private fun pinyinForComposedCandidate(charIds: IntArray, typedInput: String): String {
		val segs = splitPinyin(typedInput)
		// The syllable path applies only when the input splits into exactly one syllable per char,
		// so each syllable lines up with one position.
		if (segs != null && segs.size == charIds.size) {
			val jpMap = segs.withIndex().associate { it.index to it.value }
			val viaJp = pinyinForCharIds(charIds, jpMap)
			if (viaJp.isNotEmpty()) return viaJp
		}
		// With ids for four chars and input "bjdx" all four letters act as initials; with two
		// chars only "bj" is used.
		if (typedInput.length >= charIds.size) {
			val prefix = typedInput.substring(0, charIds.size)
			val sliced = pinyinForCharIds(charIds, prefix)
			if (sliced.isNotEmpty()) return sliced
		}
		val firstDict = pinyinForCharIds(charIds)
		return firstDict.ifEmpty { typedInput }
	}

	/**
	 * All or nothing: an unknown id or an empty glyph anywhere gives an empty string, never a
	 * partial word.
	 */
	private fun wordForCharIds(ids: IntArray): String {
		if (ids.isEmpty()) return ""
		val sb = StringBuilder(ids.size)
		for (charId in ids) {
			val e = charEntry(charId) ?: return ""
			if (e.glyph.isEmpty()) return ""
			sb.append(e.glyph)
		}
		return sb.toString()
	}

	/**
	 * True only for a non-empty array in which every id maps to a char with a non-empty glyph;
	 * every query path filters its rows through this.
	 */
	private fun hasValidWordCharIds(ids: IntArray): Boolean {
		if (ids.isEmpty()) return false
		return ids.all { charId ->
			val entry = charEntry(charId) ?: return@all false
			entry.glyph.isNotEmpty()
		}
	}

	/**
	 * 按各字位的全拼片段挑选读音：完全匹配优先，其次与片段互为前缀的读音，否则取首选读音。
	 */
	private fun pinyinForCharIds(ids: IntArray, fullPinyinSegments: Map<Int, String>): String {
		val result = mutableListOf<String>()
		ids.forEachIndexed { index, charId ->
			val entry = charEntry(charId) ?: return ""
			if (entry.pinyins.isEmpty()) return ""
			val raw = fullPinyinSegments[index].orEmpty()
			val fullSegment = normalizeInput(raw)
			val picked = when {
				fullSegment.isNotEmpty() && entry.pinyins.contains(fullSegment) ->
					entry.pinyins.first { it == fullSegment }
				fullSegment.isNotEmpty() ->
					entry.pinyins.firstOrNull { it.startsWith(fullSegment) || fullSegment.startsWith(it) }
				else -> null
			} ?: entry.pinyins[0]
			result += picked
		}
		return result.joinToString(" ")
	}

	/**
	 * Each position prefers the first reading that starts with the initial at the same index; with
	 * initials "hx" and a first char read xing or hang, position 0 picks hang. Positions beyond
	 * the initials use the first reading.
	 */
	private fun pinyinForCharIds(ids: IntArray, initials: String = ""): String {
		val result = mutableListOf<String>()
		ids.forEachIndexed { index, charId ->
			val entry = charEntry(charId) ?: return ""
			if (entry.pinyins.isEmpty()) return ""
			val preferred = if (initials.length > index) {
				val initial = initials.substring(index, index + 1)
				entry.pinyins.firstOrNull { it.startsWith(initial) }
			} else {
				null
			}
			result += preferred ?: entry.pinyins[0]
		}
		return result.joinToString(" ")
	}
}
