/*
 * Reads a simple trie from a mapped file in place, without copying it into objects. load checks
 * the "SPF1" magic and version 1 and reads four counts from the 24-byte header. It places the
 * node, edge, candidate and char-id tables back to back after the header and returns null if the
 * file is too short for them. Each accessor then turns an index into a byte offset by multiplying
 * by its table's fixed record stride.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File

/**
 * Read-only view of an SPF1 simple trie: header, node table, edge table, candidate table, char ids.
 */
internal class MappedSimpleTrie private constructor(
  private val data: BinarySlice,
  private val storedNodeCount: Int,
  private val storedEdgeCount: Int,
  private val storedCandidateCount: Int,
  private val storedCharIdCount: Int,
  private val nodeOffset: Int,
  private val edgeOffset: Int,
  private val candidateOffset: Int,
  private val charIdsOffset: Int,
) : SimpleTrieReader {
  override val fileBytes: Int = data.size
  override val loadMode: String = "mmap-spf1"

  fun touchPages(stride: Int = 4096): Int = data.touchPages(stride)

  override fun nodeCount(): Int = storedNodeCount
  override fun edgeCount(): Int = storedEdgeCount
  override fun candidateCount(): Int = storedCandidateCount
  override fun charIdCount(): Int = storedCharIdCount

  /**
   * A node record is 12 bytes: a u32 first edge index at +0, a u16 edge count at +4, a u32 first
   * candidate index at +6 and a u16 candidate count at +10.
   */
  override fun nodeChildStart(nodeId: Int): Int =
    data.readU32(nodeOffset + nodeId * NODE_STRIDE)

  override fun nodeChildCount(nodeId: Int): Int =
    data.readU16(nodeOffset + nodeId * NODE_STRIDE + 4)

  override fun nodeCandidateStart(nodeId: Int): Int =
    data.readU32(nodeOffset + nodeId * NODE_STRIDE + 6)

  override fun nodeCandidateCount(nodeId: Int): Int =
    data.readU16(nodeOffset + nodeId * NODE_STRIDE + 10)

  /**
   * An edge record is 5 bytes: one byte holding the edge character, followed by the u32 target
   * node id.
   */
  override fun edgeChar(edgeIndex: Int): Int =
    data.getByte(edgeOffset + edgeIndex * EDGE_STRIDE)

  override fun edgeTarget(edgeIndex: Int): Int =
    data.readU32(edgeOffset + edgeIndex * EDGE_STRIDE + 1)

  /**
   * A candidate record is 11 bytes: a u32 start in the char-id table, a one-byte length, a u32
   * frequency, then one byte each for posId and tag.
   */
  override fun candidateCharStart(index: Int): Int =
    data.readU32(candidateOffset + index * CANDIDATE_STRIDE)

  override fun candidateCharLength(index: Int): Int =
    data.getByte(candidateOffset + index * CANDIDATE_STRIDE + 4)

  override fun candidateFrequency(index: Int): Long =
    data.readU32(candidateOffset + index * CANDIDATE_STRIDE + 5).toLong()

  override fun candidatePosId(index: Int): Int =
    data.getByte(candidateOffset + index * CANDIDATE_STRIDE + 9)

  override fun candidateTag(index: Int): Int =
    data.getByte(candidateOffset + index * CANDIDATE_STRIDE + 10)

  /**
   * Returns an empty array if the range falls outside the stored char ids. For example, with 30
   * ids, start 28 and length 5 gives 33 > 30, so the result is empty. Each id is a u16, two bytes
   * apart.
   */
  override fun readCharIds(start: Int, length: Int): IntArray {
    if (start < 0 || length < 0 || start + length > storedCharIdCount) {
      return IntArray(0)
    }
    val value = IntArray(length)
    var offset = charIdsOffset + start * 2
    for (index in 0 until length) {
      value[index] = data.readU16(offset)
      offset += 2
    }
    return value
  }

  companion object {
    private const val HEADER_SIZE = 24
    private const val NODE_STRIDE = 12
    private const val EDGE_STRIDE = 5
    private const val CANDIDATE_STRIDE = 11

    fun load(file: File): MappedSimpleTrie? {
      val data = BinarySlice.openForIndexSlice(file, "simple_spf1") ?: return null
      // The header must be complete before the four counts at offsets 8, 12, 16 and 20 are read.
      if (data.size < HEADER_SIZE || data.readUtf8(0, 4) != "SPF1" || data.readU32(4) != 1) return null

      val nodeCount = data.readU32(8)
      val edgeCount = data.readU32(12)
      val candidateCount = data.readU32(16)
      val charIdCount = data.readU32(20)
      // Example: 10 nodes, 20 edges, 5 candidates and 30 char ids place the edges at 24+120=144,
      // the candidates at 144+100=244 and the char ids at 244+55=299. That gives a required size
      // of 299+60=359 bytes.
      val edgeOffset = HEADER_SIZE + nodeCount * NODE_STRIDE
      val candidateOffset = edgeOffset + edgeCount * EDGE_STRIDE
      val charIdsOffset = candidateOffset + candidateCount * CANDIDATE_STRIDE
      val fileSize = charIdsOffset + charIdCount * 2
      if (data.size < fileSize) return null

      return try {
        MappedSimpleTrie(
          data = data,
          storedNodeCount = nodeCount,
          storedEdgeCount = edgeCount,
          storedCandidateCount = candidateCount,
          storedCharIdCount = charIdCount,
          nodeOffset = HEADER_SIZE,
          edgeOffset = edgeOffset,
          candidateOffset = candidateOffset,
          charIdsOffset = charIdsOffset,
        )
      } catch (_: Exception) {
        // Any exception while building the view yields null instead of propagating.
        null
      }
    }
  }
}
