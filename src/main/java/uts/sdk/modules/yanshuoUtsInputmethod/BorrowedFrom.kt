package uts.sdk.modules.yanshuoUtsInputmethod

/** 借用来源的词、拼音与词频。 */
data class BorrowedFrom(val word: String, val pinyin: String, val freq: Long)
