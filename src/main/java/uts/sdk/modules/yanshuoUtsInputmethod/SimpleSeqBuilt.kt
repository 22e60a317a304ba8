/*
 * Read-only result holding a simple string plus its full segments, as one map and two lists.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class SimpleSeqBuilt(
	val simple: String,
	val fullMap: Map<Int, String>,
	val fullIndexes: List<Int>,
	val fullSegments: List<String>
)
