/*
 * Holds raw bytes with key and offset arrays; equality is by identity.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal class TrigramIndex(
  val bytes: ByteArray,
  val pairCount: Int,
  val keys: IntArray,
  val offsets: IntArray
)
