/*
 * One indexed word as char ids with its frequency. posId and tag default to zero.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class MixedIndexEntry(
  val charIds: IntArray,
  val frequency: Long,
  val posId: Int = 0,
  val tag: Int = 0,
)
