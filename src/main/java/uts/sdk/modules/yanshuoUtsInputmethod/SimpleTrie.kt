/*
 * An in-memory trie stored as parallel lists instead of node objects. Nodes carry start/count
 * pairs into the edge lists and the candidate lists, and edges pair a char with a target node id.
 * Each candidate has a char range, frequency, pos id and tag, and its char ids live in one shared
 * allCharIds pool that readCharIds slices. Every accessor indexes a list directly, so an
 * out-of-range id throws IndexOutOfBoundsException.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal class SimpleTrie : SimpleTrieReader {
	override var fileBytes: Int = 0
		private set
	override val loadMode: String = "parse-spf1"
	/**
	 * The lists are public and mutable, and those in a group must grow together, since entry i of
	 * each list describes the same node, edge or candidate.
	 */
	val nodesChildStart: MutableList<Int> = mutableListOf()
	val nodesChildCount: MutableList<Int> = mutableListOf()
	val nodesCandidateStart: MutableList<Int> = mutableListOf()
	val nodesCandidateCount: MutableList<Int> = mutableListOf()
	val edgesChar: MutableList<Int> = mutableListOf()
	val edgesTarget: MutableList<Int> = mutableListOf()
	val candidatesCharStart: MutableList<Int> = mutableListOf()
	val candidatesCharLength: MutableList<Int> = mutableListOf()
	val candidatesFrequency: MutableList<Long> = mutableListOf()
	val candidatesPosId: MutableList<Int> = mutableListOf()
	val candidatesTag: MutableList<Int> = mutableListOf()
	val allCharIds: MutableList<Int> = mutableListOf()

	/**
	 * Only nodesChildStart is counted, so the other three node lists must hold the same number of
	 * entries.
	 */
	override fun nodeCount(): Int = nodesChildStart.size

	override fun edgeCount(): Int = edgesChar.size

	override fun candidateCount(): Int = candidatesCharStart.size

	override fun charIdCount(): Int = allCharIds.size

	override fun nodeChildStart(nodeId: Int): Int = nodesChildStart[nodeId]

	override fun nodeChildCount(nodeId: Int): Int = nodesChildCount[nodeId]

	override fun nodeCandidateStart(nodeId: Int): Int = nodesCandidateStart[nodeId]

	override fun nodeCandidateCount(nodeId: Int): Int = nodesCandidateCount[nodeId]

	override fun edgeChar(edgeIndex: Int): Int = edgesChar[edgeIndex]

	override fun edgeTarget(edgeIndex: Int): Int = edgesTarget[edgeIndex]

	override fun candidateCharStart(index: Int): Int = candidatesCharStart[index]

	override fun candidateCharLength(index: Int): Int = candidatesCharLength[index]

	override fun candidateFrequency(index: Int): Long = candidatesFrequency[index]

	override fun candidatePosId(index: Int): Int = candidatesPosId[index]

	override fun candidateTag(index: Int): Int = candidatesTag[index]

	// Returns an empty array when the requested range lies outside allCharIds.
	override fun readCharIds(start: Int, length: Int): IntArray {
		// A range that runs past the pool yields nothing rather than a partial slice; with 7 char
		// ids, start 5 and length 3 gives 8 > 7 and returns empty.
		if (start < 0 || length < 0 || start + length > allCharIds.size) {
			return IntArray(0)
		}
		// The ids are copied into a new array, so callers cannot change allCharIds through the
		// result, and a length of 0 gives an empty array.
		val out = IntArray(length)
		var i = 0
		while (i < length) {
			out[i] = allCharIds[start + i]
			i++
		}
		return out
	}
}
