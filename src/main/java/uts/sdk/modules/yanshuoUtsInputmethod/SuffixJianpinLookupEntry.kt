/*
 * Holds the prefix character ids and the tail byte offset of one entry.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class SuffixJianpinLookupEntry(
  val prefixCharIds: IntArray,
  val tailByteOffset: Int,
)
