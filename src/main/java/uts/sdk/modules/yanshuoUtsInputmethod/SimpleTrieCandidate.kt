/*
 * A single candidate's char ids and frequency; posId and tag default to zero.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class SimpleTrieCandidate(
	val charIds: IntArray,
	val frequency: Long,
	val posId: Int = 0,
	val tag: Int = 0
)
