package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * Entry key = 整段上屏字符串。
 * [sceneFlags] 位 1 = 拼音场景可用，位 2 = 联想场景可用。
 */
data class CandidateSuggestEntry(
    val symbols: List<String>,
    val sceneFlags: Int
) {
  /**
   * Bits combine: flags 3 allow both pinyin and association scenes.
   */
  fun allowsPinyin(): Boolean = (sceneFlags and 1) != 0
  fun allowsAssociation(): Boolean = (sceneFlags and 2) != 0
}
