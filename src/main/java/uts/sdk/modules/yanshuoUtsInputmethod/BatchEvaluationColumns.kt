package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * 批判定结果，逐行扁平列式。
 */
data class BatchEvaluationColumns(
	val ok: BooleanArray,
	val priorities: IntArray,
	val matchedInputs: Array<String>,
	val matchSources: Array<String>
)
