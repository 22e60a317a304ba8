/*
 * Holds one candidate's values; data-class equality compares remainderCharIds by reference.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class SupplementalTailCandidate(
  val remainderCharIds: IntArray,
  val tailJianpin: String,
  val frequency: Long,
  val posId: Int,
  val source: Int
)
