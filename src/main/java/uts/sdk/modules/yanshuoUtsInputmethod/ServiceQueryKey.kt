/*
 * Bundles every parameter of one service query, so two keys are equal and hash alike only when all
 * eleven fields match.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class ServiceQueryKey(
	val mode: String,
	val input: String,
	val limit: Int,
	val prefixMatch: Boolean,
	val fullPinyinSegments: Map<Int, String>,
	val typedSegments: List<String>,
	val selectedWord: String,
	val prevPrevChar: String,
	val prevChar: String,
	val preloadSimpleSlice: Boolean,
	val queryIntent: SimplePinyinQueryIntent
)
