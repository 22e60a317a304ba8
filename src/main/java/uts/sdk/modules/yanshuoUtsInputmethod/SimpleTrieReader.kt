/*
 * A read-only trie addressed by integer node, edge and candidate ids, so callers can walk it
 * without knowing how it is stored.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal interface SimpleTrieReader {
	val fileBytes: Int
	val loadMode: String
	fun nodeCount(): Int
	fun edgeCount(): Int
	fun candidateCount(): Int
	fun charIdCount(): Int
	fun nodeChildStart(nodeId: Int): Int
	fun nodeChildCount(nodeId: Int): Int
	fun nodeCandidateStart(nodeId: Int): Int
	fun nodeCandidateCount(nodeId: Int): Int
	fun edgeChar(edgeIndex: Int): Int
	fun edgeTarget(edgeIndex: Int): Int
	fun candidateCharStart(index: Int): Int
	fun candidateCharLength(index: Int): Int
	fun candidateFrequency(index: Int): Long
	fun candidatePosId(index: Int): Int
	fun candidateTag(index: Int): Int
	/**
	 * Returns the char ids from start for length entries out of the shared char-id pool.
	 */
	fun readCharIds(start: Int, length: Int): IntArray
}
