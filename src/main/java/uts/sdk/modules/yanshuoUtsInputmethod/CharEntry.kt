/*
 * Holds a character glyph, its pinyin readings, and frequency data.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

data class CharEntry(
  val glyph: String,
  val pinyins: List<String>,
  val frequency: Long,
  val pinyinFrequencies: List<Long>? = null
)
