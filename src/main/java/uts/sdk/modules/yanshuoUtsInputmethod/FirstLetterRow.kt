/*
 * Immutable row of character and pinyin ids with a frequency; posId and tag default to zero.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

data class FirstLetterRow(
  val charId: Int,
  val pinyinId: Int,
  val frequency: Long,
  val posId: Int = 0,
  val tag: Int = 0
)
