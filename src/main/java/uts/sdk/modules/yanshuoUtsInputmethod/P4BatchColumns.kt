package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * P4 批判定结果，逐行扁平列式。
 */
data class P4BatchColumns(
	val ok: BooleanArray,
	val priorities: IntArray,
	val matchedInputs: Array<String>,
	val matchSources: Array<String>
)
