package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * 流水线候选行。
 */
data class PipelineRow(
	val word: String,
	val pinyin: String,
	val freq: Long,
	val matchedInput: String,
	val matchSource: String,
	val priority: Int,
	val borrowedFrom: BorrowedFrom? = null,
	val wordLength: Int = word.codePointCount(0, word.length)
)
