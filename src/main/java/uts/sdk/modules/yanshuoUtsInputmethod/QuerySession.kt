/*
 * Memoizes native service queries within one candidate lookup. query builds a ServiceQueryKey from
 * every argument and returns the cached list on a hit. Otherwise it calls
 * YanshuoNativePinyinEngine.serviceQueryCandidates and stores the result in an unlocked HashMap.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.util.HashMap
import org.json.JSONException

/**
 * 单次候选查询内 memo，同 key 避免重复查询。
 * 查询前后检查 shouldCancel。
 */
internal class QuerySession(private val dictRoot: File, private val shouldCancel: () -> Boolean) {
	private val memo = HashMap<ServiceQueryKey, List<NativePinyinCandidate>>()

	@Throws(JSONException::class)
	fun query(mode: String, input: String, limit: Int, enableBorrow: Boolean, fullMap: Map<Int, String>, segments: List<String> = emptyList<String>(), selectedWord: String = "", prevPrevChar: String = "", prevChar: String = "", preloadSimpleSlice: Boolean = false, intent: SimplePinyinQueryIntent = SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY): List<NativePinyinCandidate> {
		// 进入查询先检查取消。
		checkCancellation(shouldCancel)
		val key = ServiceQueryKey(mode, input, limit, enableBorrow, fullMap, segments, selectedWord, prevPrevChar, prevChar, preloadSimpleSlice, intent)
		val cached = memo.get(key)
		if (cached != null) {
			val cachedList: List<NativePinyinCandidate> = cached
			return cachedList
		}
		val out = YanshuoNativePinyinEngine.serviceQueryCandidates(mode, input, limit, enableBorrow, dictRoot, fullMap, segments, selectedWord, prevPrevChar, prevChar, preloadSimpleSlice, intent, shouldCancel)
		// 查询结束后再检查一次取消。
		checkCancellation(shouldCancel)
		// Storing only after the second cancellation check means that, if that check stops the
		// call, no result is memoized and an identical later query runs again.
		memo.set(key, out)
		return out
	}
}
