package uts.sdk.modules.yanshuoUtsInputmethod

/** 歧义键上的覆盖候选：词、拼音与词频。 */
internal data class AmbiguousOverrideItem(val word: String, val pinyin: String, val freq: Long)
