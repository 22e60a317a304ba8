/*
 * Serves pinyin queries through one shared engine object and provides the binary-format helpers
 * that engine works with. Each call on the singleton goes to the single
 * YanshuoNativePinyinEngineImpl instance, and the @JvmStatic *Json variants take path strings and
 * nullable arguments and return serialized JSON. The top-level functions parse big-endian
 * dictionary files and search them: they split pinyin into syllables, resolve trie nodes, collect
 * top prefix candidates, look up trigram frequencies and intersect mixed-index entry lists. The
 * trie and mixed-index searches accept a shouldCancel callback and return an empty list as soon as
 * it reports true.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object YanshuoNativePinyinEngine {
	/**
	 * Every entry point in this object goes to this one instance, so any state it holds is shared
	 * by the Kotlin and JSON-string callers alike; trimCaches, trimMappedCachesForMemoryPressure
	 * and releaseAll act on that same instance.
	 */
	private val impl = YanshuoNativePinyinEngineImpl()

	fun prepare(dictRoot: File): JSONObject = impl.prepare(dictRoot)

	fun warmIndexes(dictRoot: File): JSONObject = impl.warmIndexes(dictRoot)

	/**
	 * Passes an empty full-pinyin segment map and leaves every later impl parameter at the impl's
	 * own default.
	 */
	fun query(
		mode: String,
		inputRaw: String,
		limitRaw: Int,
		prefixMatch: Boolean,
		dictRoot: File
	): JSONObject {
		return impl.serviceQuery(
			mode,
			inputRaw,
			limitRaw,
			prefixMatch,
			dictRoot,
			emptyMap()
		)
	}

	/**
	 * Forwards all arguments unchanged; when the caller omits the intent, this layer's default is
	 * PURE_SIMPLE_PRIMARY.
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

	/**
	 * Returns the typed candidate list instead of JSON, and passes shouldCancel through so the
	 * impl can stop early.
	 */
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
		// Starts empty, so the caller gets an empty list if the callback does not run before
		// serviceQuery returns.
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
		// If the callback ran more than once, only the last list it delivered is returned.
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

	/**
	 * A null split from the impl becomes an empty list, so callers see no difference between "no
	 * valid split" and empty input.
	 */
	fun splitPinyin(input: String): List<String> {
		return impl.splitPinyin(input) ?: emptyList()
	}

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
		return query(mode ?: "", inputRaw ?: "", limitRaw, prefixMatch, File(dictRootPath ?: "")).toString()
	}

	/**
	 * typedSegments is not exposed here, so it stays an empty list, and the intent is always
	 * PURE_SIMPLE_PRIMARY.
	 */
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
		val array = JSONArray()
		// Keeps the syllables in the order the impl returns them.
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
		if (raw.isNullOrEmpty()) {
			return emptyMap()
		}
		// Insertion order is kept; when two items share a pos, the later segment replaces the
		// earlier one.
		val result = linkedMapOf<Int, String>()
		val array = JSONArray(raw)
		for (index in 0 until array.length()) {
			val item = array.optJSONObject(index) ?: continue
			// A missing pos reads as -1 and is dropped below, as are non-object items and segments
			// that end up empty. Example: {"pos":2,"segment":" Zhong Guo "} becomes 2 ->
			// "zhongguo".
			val position = item.optInt("pos", -1)
			val segment = item.optString("segment", "")
				.trim()
				.lowercase()
				.replace("\\s+".toRegex(), "")
			if (position >= 0 && segment.isNotEmpty()) {
				result[position] = segment
			}
		}
		return result
	}
}

/**
 * Single letters that isSingleLetterCompleteSyllable accepts as whole syllables on their own.
 */
private val SINGLE_LETTER_COMPLETE_SYLLABLES = setOf("a", "e", "o")

/**
 * Returns the code of the string's first char, or -1 for an empty string; only that first char is
 * used, so "ab" gives the code of 'a'.
 */
private fun firstBmpCodeUnit(s: String): Int {
	if (s.isEmpty()) return -1
	val ch = s[0]
	return if (ch.code > 65_535) -1 else ch.code
}

/** 解析前两字查第三字频次的 trigram 索引。 */
internal fun parseTrigramIndex(file: File): TrigramIndex? {
	// Layout: a big-endian u32 pair count, then for each pair u16 first char, u16 second char, u8
	// continuation count tc, and tc four-byte entries (u16 third char, u16 frequency). Keys must
	// already be in ascending Int order, because the lookups binary-search them and this parser
	// does not check the order.
	val bytes = BinaryReader(file).rawBytes()
	if (bytes.size < 4) return null
	val pairCount = readUInt32BE(bytes, 0)
	// Counts at or above 2^31 come out negative from readUInt32BE, so they fail the same check as
	// zero.
	if (pairCount <= 0 || pairCount > 1_000_000) return null
	val keys = IntArray(pairCount)
	val offsets = IntArray(pairCount)
	var pos = 4
	var index = 0
	while (index < pairCount) {
		if (pos + 5 > bytes.size) return null
		val ch0 = readUInt16BE(bytes, pos)
		val ch1 = readUInt16BE(bytes, pos + 2)
		val tc = bytes[pos + 4].toInt() and 255
		// Two chars pack into one Int: 0x4E00 and 0x4E01 give the key 0x4E004E01.
		keys[index] = (ch0 shl 16) or ch1
		offsets[index] = pos
		// Skips to the next record. Example: tc = 3 gives 5 + 3 * 4 = 17 bytes.
		pos += 5 + tc * 4
		if (pos > bytes.size) return null
		index += 1
	}
	return TrigramIndex(bytes, pairCount, keys, offsets)
}

/**
 * Returns the stored frequency of c3 following c1 and c2, or 0 when any argument is empty, the
 * pair is absent or c3 is not listed for it.
 */
internal fun lookupTrigram(index: TrigramIndex, c1: String, c2: String, c3: String): Int {
	val u0 = firstBmpCodeUnit(c1)
	val u1 = firstBmpCodeUnit(c2)
	val u2 = firstBmpCodeUnit(c3)
	if (u0 < 0 || u1 < 0 || u2 < 0) return 0
	val key = (u0 shl 16) or u1
	var lo = 0
	var hi = index.pairCount - 1
	while (lo <= hi) {
		// ushr halves the sum as unsigned, so lo + hi cannot turn negative.
		val mid = (lo + hi) ushr 1
		val mk = index.keys[mid]
		if (mk == key) {
			var pos = index.offsets[mid] + 5
			val tc = index.bytes[index.offsets[mid] + 4].toInt() and 255
			for (i in 0 until tc) {
				val cu = readUInt16BE(index.bytes, pos)
				pos += 2
				if (cu == u2) return readUInt16BE(index.bytes, pos)
				pos += 2
			}
			return 0
		}
		if (mk < key) lo = mid + 1 else hi = mid - 1
	}
	return 0
}

/**
 * Returns the third chars stored for the pair together with their frequencies, highest first, cut
 * to limit. take throws on a negative limit.
 */
internal fun listTrigramContinuations(index: TrigramIndex, c1: String, c2: String, limit: Int): List<Pair<String, Int>> {
	val u0 = firstBmpCodeUnit(c1)
	val u1 = firstBmpCodeUnit(c2)
	if (u0 < 0 || u1 < 0) return emptyList()
	val key = (u0 shl 16) or u1
	var lo = 0
	var hi = index.pairCount - 1
	while (lo <= hi) {
		val mid = (lo + hi) ushr 1
		val mk = index.keys[mid]
		if (mk == key) {
			var pos = index.offsets[mid]
			val tc = index.bytes[pos + 4].toInt() and 255
			pos += 5
			val out = ArrayList<Pair<String, Int>>()
			for (i in 0 until tc) {
				val tu = readUInt16BE(index.bytes, pos)
				pos += 2
				val freq = readUInt16BE(index.bytes, pos)
				pos += 2
				out.add(Pair(String(Character.toChars(tu)), freq))
			}
			// The sort is stable, so continuations with equal frequency keep their file order.
			out.sortByDescending { it.second }
			return out.take(limit)
		}
		if (mk < key) lo = mid + 1 else hi = mid - 1
	}
	return emptyList()
}

internal fun isSingleLetterCompleteSyllable(input: String): Boolean = input.length == 1 && input in SINGLE_LETTER_COMPLETE_SYLLABLES

private const val SUPPLEMENTAL_STORE_FREQ = 1000
private const val SUPPLEMENTAL_ADAPTIVE_PREFIX_ROWS_DEFAULT = 24
private const val SUPPLEMENTAL_ADAPTIVE_PREFIX_ROWS_SHORT = 128
private const val SUPPLEMENTAL_ADAPTIVE_PREFIX_ROWS_SHORT_INPUT_LENGTH = 4
private const val SUPPLEMENTAL_SCAN_MAX = 256
private const val SUPPLEMENTAL_SKIP_MIN_INPUT_LENGTH = 5
private const val SUPPLEMENTAL_SKIP_MIN_RESULTS = 20
private const val MIXED_CANDIDATE_KEYS_MAX = 100
/** 前缀扫描量上限。 */
private const val PREFIX_TRIE_COLLECT_LIMIT = 128
/** 每个 trie 节点最多取的候选数。 */
private const val PREFIX_TRIE_PER_NODE_COLLECT_LIMIT = 32
/**
 * Caps how many nodes collectSimpleTriePrefixTopCandidates visits, however large the subtree is.
 */
private const val PREFIX_TRIE_MAX_VISIT_NODES = 500

/**
 * Maps the limit into 0..PREFIX_TRIE_COLLECT_LIMIT: 200 becomes 128 and -5 becomes 0.
 */
internal fun clampPrefixCollectLimit(limit: Int): Int = when {
	limit <= 0 -> 0
	limit >= PREFIX_TRIE_COLLECT_LIMIT -> PREFIX_TRIE_COLLECT_LIMIT
	else -> limit
}

/**
 * Picks a scan limit from the prefix length and caps it at tailCount. Examples: prefix "ab" with
 * 100 tails gives min(256, 100) = 100; an empty prefix with 500 tails gives 128; prefixes of three
 * or more letters give at most 64.
 */
internal fun supplementalInitialScanLimit(tailJianpinPrefix: String, tailCount: Int): Int {
	if (tailCount <= 0) return 0
	if (tailJianpinPrefix.isEmpty()) return minOf(PREFIX_TRIE_COLLECT_LIMIT, tailCount)
	val tuned = when (tailJianpinPrefix.length) {
		1 -> 128
		2 -> 256
		else -> 64
	}
	return minOf(tuned, tailCount)
}

/**
 * Inputs of up to 4 chars get 128 rows and longer ones get 24.
 */
internal fun supplementalAdaptivePrefixRowLimit(inputLength: Int): Int =
	if (inputLength <= SUPPLEMENTAL_ADAPTIVE_PREFIX_ROWS_SHORT_INPUT_LENGTH) {
		SUPPLEMENTAL_ADAPTIVE_PREFIX_ROWS_SHORT
	} else {
		SUPPLEMENTAL_ADAPTIVE_PREFIX_ROWS_DEFAULT
	}

/**
 * min is checked first, so when min > max any value below min still returns min.
 */
internal fun clampLimit(value: Int, min: Int, max: Int): Int {
	if (value < min) return min
	if (value > max) return max
	return value
}

internal fun normalizeInput(value: String): String {
	// Locale.ROOT keeps case mapping independent of the device locale; all whitespace is removed,
	// including inner spaces, so "Ni Hao" becomes "nihao".
	return value.lowercase(Locale.ROOT).replace(Regex("\\s+"), "").trim()
}

internal fun exceptionMessage(error: Exception, fallback: String): String {
	// Falls back when the message is null or empty.
	return error.message?.takeIf { it.isNotEmpty() } ?: fallback
}

/**
 * Reads a big-endian u16 without bounds checks; offset + 1 must be inside the array.
 */
private fun readUInt16BE(bytes: ByteArray, offset: Int): Int = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

/**
 * Reads a big-endian u32 into an Int, so values above 0x7FFFFFFF come out negative; offset + 3
 * must be inside the array.
 */
private fun readUInt32BE(bytes: ByteArray, offset: Int): Int =
	((bytes[offset].toInt() and 0xFF) shl 24) or
		((bytes[offset + 1].toInt() and 0xFF) shl 16) or
		((bytes[offset + 2].toInt() and 0xFF) shl 8) or
		(bytes[offset + 3].toInt() and 0xFF)

private fun simpleTrieNodeCount(trie: SimpleTrieReader): Int = trie.nodeCount()

private fun simpleTrieEdgeCount(trie: SimpleTrieReader): Int = trie.edgeCount()

private fun simpleTrieCandidateCount(trie: SimpleTrieReader): Int = trie.candidateCount()

/**
 * Returns null instead of throwing when the node id or its child span lies outside the edge table.
 */
private fun simpleTrieChildEdgeRange(trie: SimpleTrieReader, nodeId: Int): IntRange? {
	if (nodeId < 0 || nodeId >= simpleTrieNodeCount(trie)) return null
	val start = trie.nodeChildStart(nodeId)
	val count = trie.nodeChildCount(nodeId)
	if (start < 0 || count < 0 || start + count > simpleTrieEdgeCount(trie)) return null
	return start until (start + count)
}

/**
 * Same check as for edges, against the candidate table.
 */
private fun simpleTrieCandidateIndexRange(trie: SimpleTrieReader, nodeId: Int): IntRange? {
	if (nodeId < 0 || nodeId >= simpleTrieNodeCount(trie)) return null
	val start = trie.nodeCandidateStart(nodeId)
	val count = trie.nodeCandidateCount(nodeId)
	if (start < 0 || count < 0 || start + count > simpleTrieCandidateCount(trie)) return null
	return start until (start + count)
}

/**
 * Returns null when the index or its char-id span is out of range, or when readCharIds gives fewer
 * ids than recorded.
 */
private fun readSimpleTrieCandidate(trie: SimpleTrieReader, candidateIndex: Int): SimpleTrieCandidate? {
	if (candidateIndex < 0 || candidateIndex >= simpleTrieCandidateCount(trie)) return null
	val start = trie.candidateCharStart(candidateIndex)
	val length = trie.candidateCharLength(candidateIndex)
	if (start < 0 || length < 0 || start + length > trie.charIdCount()) return null
	val charIds = trie.readCharIds(start, length)
	if (charIds.size != length) return null
	val frequency = trie.candidateFrequency(candidateIndex)
	val posId = trie.candidatePosId(candidateIndex)
	val tag = trie.candidateTag(candidateIndex)
	return SimpleTrieCandidate(charIds, frequency, posId, tag)
}

/**
 * Reads at most limit candidates from this node only, in stored order. Invalid slots are skipped
 * but not replaced, so the list can be shorter than limit. A node id out of range, or a limit of
 * zero or less, gives an empty list.
 */
internal fun readSimpleTrieCandidates(trie: SimpleTrieReader, nodeId: Int, limit: Int): List<SimpleTrieCandidate> {
	val candidates = mutableListOf<SimpleTrieCandidate>()
	val range = simpleTrieCandidateIndexRange(trie, nodeId) ?: return candidates
	val count = minOf(range.count(), limit)
	for (offset in 0 until count) {
		val candidate = readSimpleTrieCandidate(trie, range.first + offset) ?: continue
		candidates.add(candidate)
	}
	return candidates
}

/**
 * Walks from root node 0 one char at a time, scanning the child edges linearly for a matching char
 * code. Any miss returns -1, and an empty suffix returns the root.
 */
internal fun resolveSimpleTrieNode(trie: SimpleTrieReader, suffix: String): Int {
	var nodeId = 0
	for (ch in suffix) {
		val edges = simpleTrieChildEdgeRange(trie, nodeId) ?: return -1
		var nextNodeId = -1
		var edge = edges.first
		// For a node with no children the range is start until start, so last + 1 equals first and
		// the loop does not run.
		while (edge < edges.last + 1) {
			if (trie.edgeChar(edge) == ch.code) {
				nextNodeId = trie.edgeTarget(edge)
				break
			}
			edge++
		}
		if (nextNodeId < 0 || nextNodeId >= simpleTrieNodeCount(trie)) return -1
		nodeId = nextNodeId
	}
	return nodeId
}

/**
 * Stops at the first char with no matching edge and returns the deepest node reached. Example:
 * with paths for "a" and "ab" but none for "abx", the query "abx" resolves to the "ab" node. It
 * returns -1 only when even the first char fails, and the root for an empty suffix.
 */
private fun resolveSimpleTrieLongestPrefixNode(trie: SimpleTrieReader, suffix: String): Int {
	var nodeId = 0
	var matched = suffix.isEmpty()
	var index = 0
	while (index < suffix.length) {
		val ch = suffix[index]
		val edges = simpleTrieChildEdgeRange(trie, nodeId) ?: break
		var nextNodeId = -1
		var edge = edges.first
		while (edge < edges.last + 1) {
			if (trie.edgeChar(edge) == ch.code) {
				nextNodeId = trie.edgeTarget(edge)
				break
			}
			edge++
		}
		if (nextNodeId < 0 || nextNodeId >= simpleTrieNodeCount(trie)) break
		nodeId = nextNodeId
		matched = true
		index += 1
	}
	return if (matched) nodeId else -1
}

internal fun resolveSimpleTrieNodeForQuery(trie: SimpleTrieReader, suffix: String): Int {
	// A full match is tried first, so the prefix fallback is used only when some char of the
	// suffix is missing.
	val exact = resolveSimpleTrieNode(trie, suffix)
	if (exact >= 0) return exact
	// 精确匹配失败时，走最长可匹配前缀节点。
	return resolveSimpleTrieLongestPrefixNode(trie, suffix)
}

private fun collectSimpleTriePrefixCandidates(trie: SimpleTrieReader, rootNodeId: Int, limit: Int): List<SimpleTrieCandidate> {
	val candidates = mutableListOf<SimpleTrieCandidate>()
	val queue = ArrayDeque<Int>()
	queue.add(rootNodeId)
	var visited = 0
	while (queue.isNotEmpty() && candidates.size < limit && visited < PREFIX_TRIE_MAX_VISIT_NODES) {
		val nodeId = queue.removeFirst()
		if (nodeId < 0 || nodeId >= simpleTrieNodeCount(trie)) continue
		visited += 1
		for (candidate in readSimpleTrieCandidates(trie, nodeId, limit - candidates.size)) {
			if (candidates.size >= limit) break
			candidates.add(candidate)
		}
		val edges = simpleTrieChildEdgeRange(trie, nodeId) ?: continue
		var edge = edges.first
		while (edge < edges.last + 1) {
			val child = trie.edgeTarget(edge)
			if (child >= 0 && child < simpleTrieNodeCount(trie)) queue.add(child)
			edge++
		}
	}
	return candidates
}

/**
 * Compares lexicographically, and on a shared prefix the shorter array comes first: [1,2] <
 * [1,2,0] < [1,3].
 */
private fun compareCharIds(a: IntArray, b: IntArray): Int {
	val n = minOf(a.size, b.size)
	var i = 0
	while (i < n) {
		val av = a[i]
		val bv = b[i]
		if (av != bv) return av.compareTo(bv)
		i += 1
	}
	return a.size.compareTo(b.size)
}

internal fun collectSimpleTriePrefixTopCandidates(
	trie: SimpleTrieReader,
	nodeId: Int,
	limit: Int,
	shouldCancel: () -> Boolean = { false }
): List<SimpleTrieCandidate> {
	// Walks the subtree depth-first, taking up to PREFIX_TRIE_PER_NODE_COLLECT_LIMIT candidates
	// per node and keeping the highest-frequency copy of each char-id sequence. The result is the
	// top safeLimit by frequency descending, with ties broken by compareCharIds.
	if (limit <= 0) return emptyList()
	val safeLimit = limit.coerceAtMost(PREFIX_TRIE_COLLECT_LIMIT)
	val ranker = Comparator<SimpleTrieCandidate> { a, b ->
		if (a.frequency != b.frequency) b.frequency.compareTo(a.frequency) else compareCharIds(a.charIds, b.charIds)
	}
	// Example: a limit of 10 lets entries grow past 20 and then cuts them back to 10. Trimming
	// cannot change the final top list, because each dropped entry already had safeLimit entries
	// ranked above it, and a kept key's frequency only rises.
	val trimInterval = (safeLimit * 2).coerceAtLeast(safeLimit + 1)
	val entries = linkedMapOf<List<Int>, SimpleTrieCandidate>()
	val stack = ArrayDeque<Int>()
	stack.addLast(nodeId)
	var visitedNodes = 0
	while (!stack.isEmpty() && visitedNodes < PREFIX_TRIE_MAX_VISIT_NODES) {
		// Cancellation is polled before the first node and then every 64 visited nodes. It returns
		// an empty list, not the partial results.
		if ((visitedNodes and 63) == 0 && shouldCancel()) return emptyList()
		val currentNodeId = stack.removeLast()
		if (currentNodeId < 0 || currentNodeId >= simpleTrieNodeCount(trie)) continue
		visitedNodes += 1
		for (candidate in readSimpleTrieCandidates(trie, currentNodeId, PREFIX_TRIE_PER_NODE_COLLECT_LIMIT)) {
			val key = candidate.charIds.toList()
			val prev = entries[key]
			if (prev == null || prev.frequency < candidate.frequency) entries[key] = candidate
		}
		if (entries.size > trimInterval) {
			val trimmed = entries.values.sortedWith(ranker).take(safeLimit)
			entries.clear()
			for (candidate in trimmed) entries[candidate.charIds.toList()] = candidate
		}
		val edges = simpleTrieChildEdgeRange(trie, currentNodeId) ?: continue
		// Children are pushed last to first, so the first edge's child is popped next and the
		// traversal is a preorder in edge order.
		var edgeIndex = edges.last
		while (edgeIndex >= edges.first) {
			val child = trie.edgeTarget(edgeIndex)
			if (child >= 0 && child < simpleTrieNodeCount(trie)) stack.addLast(child)
			edgeIndex -= 1
		}
	}
	return entries.values.sortedWith(ranker).take(safeLimit)
}

internal fun parsePinyinDict(file: File): List<String> {
	val reader = BinaryReader(file)
	// Layout: magic "PYD1", u32 version 1, u32 count, then count strings each preceded by a u8
	// length. A wrong magic or version throws.
	if (reader.readMagic() != "PYD1") throw Exception("invalid_pinyin_dict_magic")
	if (reader.readUInt32() != 1L) throw Exception("invalid_pinyin_dict_version")
	val count = reader.readUInt32().toInt()
	return (0 until count).map {
		val length = reader.readUInt8()
		reader.readString(length)
	}
}

internal fun candidatesToJson(rows: List<NativePinyinCandidate>): JSONArray {
	return JSONArray().apply {
		rows.forEach { put(it.toJson()) }
	}
}

/**
 * Uses the per-reading frequency when there is a positive one, and otherwise the char's overall
 * frequency. Example: pinyins [a, b] with frequencies [0, 50] give 50 for "b", and the overall
 * frequency for "a" or for an unlisted reading.
 */
internal fun frequencyFor(entry: CharEntry, pinyin: String): Long {
	val freqs = entry.pinyinFrequencies ?: return entry.frequency
	val index = entry.pinyins.indexOf(pinyin)
	if (index < 0 || index >= freqs.size) return entry.frequency
	return freqs[index].takeIf { it > 0 } ?: entry.frequency
}

internal fun parseCharMap(file: File, pinyinDict: List<String>): List<CharEntry> {
	val reader = BinaryReader(file)
	// Record layout: u32 code, u32 frequency, u8 reading count, u8 flags, one u16 pinyin id per
	// reading, then one u32 per reading only when flag bit 0 is set and there is at least one
	// reading. Pinyin ids outside pinyinDict throw.
	if (reader.readMagic() != "CMB2") throw Exception("invalid_char_map_magic")
	if (reader.readUInt32() != 2L) throw Exception("invalid_char_map_version")
	val count = reader.readUInt32().toInt()
	return (0 until count).map {
		val code = reader.readUInt32().toInt()
		val frequency = reader.readUInt32()
		val pinyinCount = reader.readUInt8()
		val flags = reader.readUInt8()
		val pinyins = (0 until pinyinCount).map {
			val pinyinId = reader.readUInt16()
			if (pinyinId < 0 || pinyinId >= pinyinDict.size) throw Exception("invalid_char_map_pinyin_id")
			pinyinDict[pinyinId]
		}
		val hasPerReading = (flags and 1) != 0 && pinyinCount > 0
		val pinyinFreqs =
			if (hasPerReading) {
				val freqs = (0 until pinyinCount).map { reader.readUInt32() }
				// An all-zero frequency block is dropped, so frequencyFor falls back to the
				// overall frequency.
				if (freqs.any { it > 0L }) freqs else null
			} else {
				null
			}
		CharEntry(
			glyph = if (code == 0) "" else code.toChar().toString(),
			pinyins = pinyins,
			frequency = frequency,
			pinyinFrequencies = pinyinFreqs
		)
	}
}

internal fun parsePinyinCharOrder(file: File): Map<Int, IntArray> {
	val reader = BinaryReader(file)
	val output = mutableMapOf<Int, IntArray>()
	val magic = reader.readMagic()
	// Unlike the other parsers, a wrong magic or version returns an empty map instead of throwing.
	if (magic != "PCO2") return output
	val version = reader.readUInt16()
	if (version != 2) return output
	// A u16 after the version is read and discarded so that the counts line up.
	reader.readUInt16()
	val pinyinCount = reader.readUInt32().toInt()
	for (pinyinIndex in 0 until pinyinCount) {
		val pinyinId = reader.readUInt16()
		val charsCount = reader.readUInt16()
		val chars = IntArray(charsCount)
		for (i in 0 until charsCount) chars[i] = reader.readUInt16()
		// A repeated pinyin id replaces the earlier char list.
		output[pinyinId] = chars
	}
	return output
}

/**
 * Keeps only lowercase ASCII syllables and orders them longest first, then alphabetically within a
 * length. Example: [a, zhuang, an, ai] becomes [zhuang, ai, an, a]. solveSplitPinyin tries
 * syllables in this order, so longer readings are tried before shorter ones.
 */
internal fun buildSortedSyllables(pinyins: List<String>): List<String> {
	val syllables = pinyins.filter { it.isNotEmpty() && isAsciiLetters(it) }.toMutableList()
	for (i in syllables.indices) {
		for (j in i + 1 until syllables.size) {
			val a = syllables[i]
			val b = syllables[j]
			val shouldSwap = if (a.length != b.length) a.length < b.length else a > b
			if (shouldSwap) {
				val tmp = syllables[i]
				syllables[i] = syllables[j]
				syllables[j] = tmp
			}
		}
	}
	return syllables
}

internal fun fullMapKeysSorted(fullMap: Map<Int, String>): List<Int> {
	// Only keys 0 to 31 with a non-null value are returned, in ascending order. Example: {5, 40,
	// 1} gives [1, 5], and key 40 is dropped.
	val keys = (0 until 32).mapNotNull { key -> if (fullMap[key] != null) key else null }.toMutableList()
	for (i in keys.indices) {
		for (j in i + 1 until keys.size) {
			if (keys[j] < keys[i]) {
				val tmp = keys[i]
				keys[i] = keys[j]
				keys[j] = tmp
			}
		}
	}
	return keys
}

/**
 * Accepts only 'a' to 'z'; uppercase, digits and the empty string fail.
 */
internal fun isAsciiLetters(value: String): Boolean {
	for (ch in value) {
		if (ch !in 'a'..'z') return false
	}
	return value.isNotEmpty()
}

/**
 * Splits the whole string with a depth-first search: it tries each syllable that prefixes the rest
 * and recurses on the remainder. The first full split found is returned, so with longest-first
 * syllables "xian" gives [xian] rather than [xi, an]. Empty input gives an empty list, and null
 * means no full split exists.
 */
internal fun solveSplitPinyin(rest: String, syllables: List<String>): List<String>? {
	val memo = hashMapOf<String, List<String>?>()
	fun walk(current: String): List<String>? {
		if (current.isEmpty()) return emptyList()
		memo[current]?.let { return it }
		for (syllable in syllables) {
			if (current.length >= syllable.length && current.startsWith(syllable)) {
				val tail = walk(current.substring(syllable.length))
				if (tail != null) {
					val full = listOf(syllable) + tail
					memo[current] = full
					return full
				}
			}
		}
		memo[current] = null
		return null
	}
	return walk(rest)
}

internal fun parseFirstLetterCandidates(file: File): Map<String, List<FirstLetterRow>> {
	val reader = BinaryReader(file)
	val magic = reader.readMagic()
	// Magic and version are checked separately, and only the version decides the row layout.
	if (magic != "FLC1" && magic != "FLC2") throw Exception("invalid_first_letter_magic")
	val version = reader.readUInt32().toInt()
	if (version != 1 && version != 2) throw Exception("invalid_first_letter_version")
	val map = mutableMapOf<String, List<FirstLetterRow>>()
	// Exactly 26 lists follow, one per initial from a to z, each a u16 row count followed by rows
	// of u16 char id and u16 pinyin id.
	for (i in 0 until 26) {
		val initial = "abcdefghijklmnopqrstuvwxyz".substring(i, i + 1)
		val length = reader.readUInt16()
		val rows = (0 until length).map {
			val charId = reader.readUInt16()
			val pinyinId = reader.readUInt16()
			val frequency: Long
			val posId: Int
			val tag: Int
			// In version 2 a flags byte says which optional fields follow: bit 0 a u32 frequency,
			// bit 1 a u8 pos id, bit 2 a u8 tag. Missing ones read as 0.
			if (version == 2) {
				val flags = reader.readUInt8()
				frequency = if ((flags and 1) != 0) reader.readUInt32() else 0L
				posId = if ((flags and 2) != 0) reader.readUInt8() else 0
				tag = if ((flags and 4) != 0) reader.readUInt8() else 0
			} else {
				// Version 1 rows carry no frequency, pos id or tag, so all three are 0.
				frequency = 0L
				posId = 0
				tag = 0
			}
			FirstLetterRow(charId, pinyinId, frequency, posId, tag)
		}
		map[initial] = rows
	}
	return map
}

internal fun parseTopJianpinCandidates(file: File): Map<Int, List<TopJianpinRow>> {
	val reader = BinaryReader(file)
	val magic = reader.readMagic()
	if (magic != "TJC1" && magic != "TJC2") throw Exception("invalid_top_jianpin_magic")
	val version = reader.readUInt32().toInt()
	if (version != 1 && version != 2) throw Exception("invalid_top_jianpin_version")
	// Layout: u16 key count, then per key u16 key and u16 row count. Each row holds a u8 char
	// count with that many u16 char ids, a u8 pinyin count with that many u16 pinyin ids, and for
	// version 2 the same flag-driven optional fields as the first-letter rows. A repeated key
	// replaces the earlier rows.
	val keyCount = reader.readUInt16()
	val map = mutableMapOf<Int, List<TopJianpinRow>>()
	for (i in 0 until keyCount) {
		val key = reader.readUInt16()
		val rowCount = reader.readUInt16()
		val rows = (0 until rowCount).map {
			val charCount = reader.readUInt8()
			val charIds = IntArray(charCount) { reader.readUInt16() }
			val pinyinCount = reader.readUInt8()
			val pinyinIds = IntArray(pinyinCount) { reader.readUInt16() }
			val frequency: Long
			val posId: Int
			val tag: Int
			if (version == 2) {
				val flags = reader.readUInt8()
				frequency = if ((flags and 1) != 0) reader.readUInt32() else 0L
				posId = if ((flags and 2) != 0) reader.readUInt8() else 0
				tag = if ((flags and 4) != 0) reader.readUInt8() else 0
			} else {
				frequency = 0L
				posId = 0
				tag = 0
			}
			TopJianpinRow(charIds, pinyinIds, frequency, posId, tag)
		}
		map[key] = rows
	}
	return map
}

internal fun charIdsKey(ids: IntArray): String {
	// Sorts before joining, so ids in any order give the same key: [3,1] and [1,3] both give
	// "1,3,".
	return ids.sorted().joinToString(separator = "") { "$it," }
}

internal fun parseMixedIndex(file: File): MixedIndex {
	val reader = BinaryReader(file)
	val magic = reader.readMagic()
	// Accepts "MIF1" or "MIF2" and version 1 or 2. Three u32 counts follow: keys, entries and char
	// ids.
	if (magic != "MIF1" && magic != "MIF2") throw Exception("invalid_mixed_index_magic")
	val version = reader.readUInt32()
	if (version != 1L && version != 2L) throw Exception("invalid_mixed_index_version")
	val keyCount = reader.readUInt32().toInt()
	val entryCount = reader.readUInt32().toInt()
	val charCount = reader.readUInt32().toInt()
	val index = MixedIndex()
	for (keyIndex in 0 until keyCount) {
		// The magic, not the version, decides the key-length width: u16 for MIF2 and u8 for MIF1.
		val keyLength = if (magic == "MIF2") reader.readUInt16() else reader.readUInt8()
		val key = reader.readString(keyLength)
		// A repeated key string maps to its last position.
		index.keyToIndex[key] = keyIndex
		registerMixedIndexKey(index, key)
		index.keyEntryStart.add(reader.readUInt32().toInt())
		index.keyEntryCount.add(reader.readUInt16())
	}
	// Entry layout: u32 char start, u8 char length, u32 frequency, u8 pos id, u8 tag; the flat u16
	// char-id pool follows all entries.
	for (entryIndex in 0 until entryCount) {
		index.entryCharStart.add(reader.readUInt32().toInt())
		index.entryCharLength.add(reader.readUInt8())
		index.entryFrequency.add(reader.readUInt32())
		index.entryPosId.add(reader.readUInt8())
		index.entryTag.add(reader.readUInt8())
	}
	for (charIndex in 0 until charCount) index.charIds.add(reader.readUInt16())
	return index
}

private fun registerMixedIndexKey(index: MixedIndex, key: String) {
	// Reads the key as head_seg_idx_seg_idx… and, for each (seg, idx) pair, maps every prefix of
	// seg under "head_idx_prefix" to the full key. Example: "ab_zh_0_g_1" registers "ab_0_z",
	// "ab_0_zh" and "ab_1_g". Keys without '_' or starting with it are ignored.
	val pivot = key.indexOf('_')
	if (pivot <= 0) return
	val head = key.substring(0, pivot)
	val pairsText = key.substring(pivot + 1)
	val pairs = pairsText.split("_")
	var i = 0
	while (i < pairs.size) {
		val segKey = pairs[i]
		// Processing stops at the first wl or rk token followed by digits, at an unpaired token,
		// or at a non-integer index; pairs handled before that stay registered.
		if (segKey.startsWith("wl") && segKey.length > 2 && segKey.substring(2).toIntOrNull() != null) return
		if (segKey.startsWith("rk") && segKey.length > 2 && segKey.substring(2).toIntOrNull() != null) return
		if (i + 1 >= pairs.size) return
		val multipliedIndex = pairs[i + 1].toIntOrNull() ?: return
		if (segKey.isNotEmpty()) {
			for (k in 1..segKey.length) {
				val prefixInput = segKey.substring(0, k)
				val segmentKey = "${head}_${multipliedIndex}_${prefixInput}"
				val list = index.segmentKeyToIndexKeys.getOrPut(segmentKey) { mutableListOf() }
				list.add(key)
			}
		}
		i += 2
	}
}

private fun parseSimpleTrie(file: File): SimpleTrie {
	val reader = BinaryReader(file)
	if (reader.readMagic() != "SPF1") throw Exception("invalid_simple_trie_magic")
	if (reader.readUInt32() != 1L) throw Exception("invalid_simple_trie_version")
	val nodeCount = reader.readUInt32().toInt()
	val edgeCount = reader.readUInt32().toInt()
	val candidateCount = reader.readUInt32().toInt()
	val charIdCount = reader.readUInt32().toInt()
	val trie = SimpleTrie()
	for (nodeIndex in 0 until nodeCount) {
		trie.nodesChildStart.add(reader.readUInt32().toInt())
		trie.nodesChildCount.add(reader.readUInt16())
		trie.nodesCandidateStart.add(reader.readUInt32().toInt())
		trie.nodesCandidateCount.add(reader.readUInt16())
	}
	for (edgeIndex in 0 until edgeCount) {
		trie.edgesChar.add(reader.readUInt8())
		trie.edgesTarget.add(reader.readUInt32().toInt())
	}
	for (candidateIndex in 0 until candidateCount) {
		trie.candidatesCharStart.add(reader.readUInt32().toInt())
		trie.candidatesCharLength.add(reader.readUInt8())
		trie.candidatesFrequency.add(reader.readUInt32())
		trie.candidatesPosId.add(reader.readUInt8())
		trie.candidatesTag.add(reader.readUInt8())
	}
	for (i in 0 until charIdCount) trie.allCharIds.add(reader.readUInt16())
	return trie
}

/**
 * Indexes are not checked here, so an out-of-range entry or char span throws from the list access.
 */
internal fun readMixedIndexEntry(index: MixedIndex, entryIndex: Int): MixedIndexEntry {
	val charStart = index.entryCharStart[entryIndex]
	val charLength = index.entryCharLength[entryIndex]
	val charIds = IntArray(charLength) { i -> index.charIds[charStart + i] }
	return MixedIndexEntry(
		charIds = charIds,
		frequency = index.entryFrequency[entryIndex],
		posId = index.entryPosId[entryIndex],
		tag = index.entryTag[entryIndex]
	)
}

/**
 * Keeps entries whose char-id set occurs in every list, counting each set once per list, and sorts
 * them with sortMixedEntries. Example: lists [x, y] and [y, z] give [y]. A single list is only
 * sorted, with its duplicates kept, and cancellation returns an empty list.
 */
internal fun intersectMixedEntries(keyResults: List<List<MixedIndexEntry>>, shouldCancel: () -> Boolean = { false }): List<MixedIndexEntry> {
	if (keyResults.isEmpty()) return emptyList()
	if (shouldCancel()) return emptyList()
	if (keyResults.size == 1) return sortMixedEntries(keyResults[0])
	val appearance = mutableMapOf<String, Int>()
	for (list in keyResults) {
		if (shouldCancel()) return emptyList()
		val seenInThis = hashSetOf<String>()
		list.forEachIndexed { idx, entry ->
			if ((idx and 127) == 0 && shouldCancel()) return emptyList()
			val key = charIdsKey(entry.charIds)
			if (!seenInThis.add(key)) return@forEachIndexed
			appearance[key] = (appearance[key] ?: 0) + 1
		}
	}
	val output = mutableListOf<MixedIndexEntry>()
	val emitted = hashSetOf<String>()
	for (list in keyResults) {
		if (shouldCancel()) return emptyList()
		list.forEachIndexed { idx, entry ->
			if ((idx and 127) == 0 && shouldCancel()) return emptyList()
			val key = charIdsKey(entry.charIds)
			// A key counted in every list must appear in the first list, so the emitted entry,
			// with its frequency, is the first occurrence in keyResults[0].
			if ((appearance[key] ?: 0) == keyResults.size && emitted.add(key)) output.add(entry)
		}
	}
	return sortMixedEntries(output)
}

/** 按频次降序，频次相同时按字 id 键升序。 */
private fun sortMixedEntries(entries: List<MixedIndexEntry>): List<MixedIndexEntry> {
	return entries.sortedWith(compareByDescending<MixedIndexEntry> { it.frequency }.thenBy { charIdsKey(it.charIds) })
}
