/*
 * Groups a row's fields; posId and tag default to zero; arrays compare by reference.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class TopJianpinRow(
  val charIds: IntArray,
  val pinyinIds: IntArray,
  val frequency: Long,
  val posId: Int = 0,
  val tag: Int = 0
)
