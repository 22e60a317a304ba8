/*
 * Reads a binary candidate index made of a 68-byte header followed by root, node, edge, leaf,
 * entry, char-id, string-directory and string sections, and answers lookups from it. The
 * constructor checks the header and the order of the sections. Each later record reader re-checks
 * its index against the header counts and its offset against the data size, and returns null
 * rather than throwing. A query starts at the root whose string equals the simple pinyin, descends
 * one edge level per ordered segment, and then gathers deduplicated entries from the leaf ranges
 * of the nodes it reached.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File

/**
 * Mixed pinyin trie index in the MIF4 binary format.
 */
internal class MappedMixedTrieIndex private constructor(
  private val data: BinarySlice
) {
  /**
   * Record counts and section byte offsets, read from fixed header positions 8 through 64; every
   * record reader bounds its index by these counts.
   */
  private val rootCount: Int
  private val nodeCount: Int
  private val edgeCount: Int
  private val leafCount: Int
  private val entryCount: Int
  private val charIdCount: Int
  private val stringCount: Int
  private val rootDirOff: Int
  private val nodeSecOff: Int
  private val edgeSecOff: Int
  private val leafSecOff: Int
  private val entrySecOff: Int
  private val charIdsSecOff: Int
  private val stringDirOff: Int
  private val stringSecOff: Int
  val fileBytes: Int = data.size

  init {
    val hs = HEADER_SIZE
    if (data.size < hs) throw Exception("mixed_pinyin_trie truncated header")
    if (data.readUtf8(0, 4) != "MIF4") throw Exception("mixed_pinyin_trie magic")
    // The version field sits right after the four magic bytes and must equal 4.
    if (readU32(4) != 4) throw Exception("mixed_pinyin_trie version")
    rootCount = readU32(8)
    nodeCount = readU32(12)
    edgeCount = readU32(16)
    leafCount = readU32(20)
    entryCount = readU32(24)
    charIdCount = readU32(28)
    stringCount = readU32(32)
    rootDirOff = readU32(36)
    nodeSecOff = readU32(40)
    edgeSecOff = readU32(44)
    leafSecOff = readU32(48)
    entrySecOff = readU32(52)
    charIdsSecOff = readU32(56)
    stringDirOff = readU32(60)
    stringSecOff = readU32(64)
    // Sections must follow each other in order; computed in Long to avoid overflow.
    val ok = rootDirOff >= hs && rootDirOff + rootCount.toLong() * ROOT_STRIDE <= nodeSecOff &&
      nodeSecOff + nodeCount.toLong() * NODE_STRIDE <= edgeSecOff &&
      edgeSecOff + edgeCount.toLong() * EDGE_STRIDE <= leafSecOff &&
      leafSecOff + leafCount.toLong() * LEAF_STRIDE <= entrySecOff &&
      entrySecOff + entryCount.toLong() * ENTRY_STRIDE <= charIdsSecOff &&
      charIdsSecOff + charIdCount.toLong() * 2 <= stringDirOff &&
      stringDirOff + stringCount.toLong() * STRING_STRIDE <= stringSecOff &&
      data.size >= stringSecOff
    // Gaps between sections are accepted; only overlap or running past the data fails. For
    // example, 3 roots at rootDirOff 68 require nodeSecOff to be at least 68 + 3*8 = 92.
    if (!ok) throw Exception("mixed_pinyin_trie invalid offsets")
  }

  fun touchPages(stride: Int = 4096): Int = data.touchPages(stride)

  /**
   * Each segment pairs an edge tag, compared with the edge's first field, with typed text. The
   * result is sorted by frequency descending, with ties broken by the comma-joined char ids
   * compared as strings, so "10" sorts before "9".
   */
  fun query(
    simplePinyin: String,
    orderedSegments: List<Pair<Int, String>>,
    limit: Int,
    shouldCancel: () -> Boolean = { false }
  ): List<MixedIndexEntry> {
    // The root lookup runs before the empty-segment and limit checks, so an unknown pinyin returns
    // empty without further work.
    val root = rootNodeId(simplePinyin) ?: return emptyList()
    if (orderedSegments.isEmpty() || limit <= 0) return emptyList()

    var frontier = listOf(root)

    for ((topK, typedSeg) in orderedSegments) {
      if (shouldCancel()) return emptyList()
      val matched = matchingChildren(frontier, topK, typedSeg, shouldCancel)
      // A segment that matches nothing ends the walk and keeps the previous frontier, so later
      // segments are ignored and results come from the deepest level that matched.
      if (matched.nodeIds.isEmpty()) break
      frontier = matched.nodeIds
    }

    if (shouldCancel()) return emptyList()

    // limit serves as both the per-node cap and the global cap, so the first frontier node can
    // fill the whole result. Sorting happens after the cap, so the kept entries follow leaf order,
    // not frequency.
    return collectSubtreeEntries(frontier, limit, limit, shouldCancel)
      .sortedWith(compareByDescending<MixedIndexEntry> { it.frequency }.thenBy { it.charIds.joinToString(",") })
  }

  /**
   * Linear scan of 8-byte root entries (string id, then node id); the first entry with a valid
   * node id and an equal string wins.
   */
  private fun rootNodeId(simplePinyin: String): Int? {
    var i = 0
    while (i < rootCount) {
      val entry = rootDirOff + i * ROOT_STRIDE
      val sid = readU32(entry)
      val nodeSid = readU32(entry + 4)
      if (nodeSid in 0..(nodeCount - 1) && stringAt(sid) == simplePinyin) return nodeSid
      i++
    }
    return null
  }

  /**
   * Keeps only the children reached by edges whose tag equals topK and whose string equals or
   * starts with the lowercased segment. Duplicate targets are collapsed, and first-seen order is
   * kept.
   */
  private fun matchingChildren(
    nodeIds: List<Int>,
    topK: Int,
    typedSegment: String,
    isCancelled: () -> Boolean
  ): ChildMatch {
    val typed = typedSegment.lowercase()
    // An empty segment yields no nodes, which makes query stop at the current frontier.
    if (typed.isEmpty()) return ChildMatch(emptyList(), true)

    val exact = ArrayList<Int>()
    val prefix = ArrayList<Int>()
    val exactSeen = LinkedHashSet<Int>()
    val prefixSeen = LinkedHashSet<Int>()

    for ((ni, nodeId) in nodeIds.withIndex()) {
      // Cancellation is polled on the 1st, 33rd, 65th… node, and inside each node on every 128th
      // edge visited.
      if ((ni and 31) == 0 && isCancelled()) return ChildMatch(emptyList(), true)
      val node = nodeRecord(nodeId) ?: continue
      var e = node.edgeStart
      var visitedEdges = 0
      val edgeEnd = node.edgeStart + node.edgeCount
      while (e < edgeEnd) {
        if ((visitedEdges and 127) == 0 && isCancelled()) return ChildMatch(emptyList(), true)
        visitedEdges++
        val edge = edgeRecord(e)
        // The edge triple holds a tag, a string id and a target node id.
        if (edge != null && edge.first == topK) {
          val segment = stringAt(edge.second)
          if (segment != null && edge.third in 0..(nodeCount - 1)) {
            if (segment == typed) {
              if (exactSeen.add(edge.third)) exact.add(edge.third)
            } else if (segment.startsWith(typed) && prefixSeen.add(edge.third)) {
              prefix.add(edge.third)
            }
          }
        }
        e++
      }
    }
    // Exact matches take precedence over prefix matches.
    return if (exact.isNotEmpty()) ChildMatch(exact, true) else ChildMatch(prefix, false)
  }

  /**
   * Walks each node's subtree leaf range, then each leaf's entry range. It deduplicates by char
   * ids across all nodes, and only newly added entries count toward perNodeCap.
   */
  private fun collectSubtreeEntries(
    nodeIds: List<Int>,
    perNodeCap: Int,
    globalLimit: Int,
    isCancelled: () -> Boolean
  ): List<MixedIndexEntry> {
    if (perNodeCap <= 0 || globalLimit <= 0) return emptyList()
    val out = ArrayList<MixedIndexEntry>()
    val seen = LinkedHashSet<String>()
    for ((nodeIndex, nodeId) in nodeIds.withIndex()) {
      if ((nodeIndex and 31) == 0 && isCancelled()) return emptyList()
      if (out.size >= globalLimit) break
      val node = nodeRecord(nodeId) ?: continue
      var taken = 0
      val leafEnd = minOf(leafCount, node.subtreeLeafStart + node.subtreeLeafCount)
      var leaf = node.subtreeLeafStart
      while (leaf < leafEnd) {
        // These polls use the absolute leaf or entry index, so they fire when the index is a
        // multiple of 64 or 128, not after a fixed number of visits.
        if ((leaf and 63) == 0 && isCancelled()) return emptyList()
        if (out.size >= globalLimit || taken >= perNodeCap) break
        val leafRec = leafRecord(leaf)
        if (leafRec != null) {
          var entry = leafRec.first
          val entryEnd = minOf(entryCount, leafRec.first + leafRec.second)
          while (entry < entryEnd) {
            if ((entry and 127) == 0 && isCancelled()) return emptyList()
            if (out.size >= globalLimit || taken >= perNodeCap) break
            val rec = readEntry(entry)
            if (rec != null) {
              // Example: ids [12, 345] give the key "12,345". A repeat under another node is
              // skipped and does not count toward taken.
              val key = rec.charIds.joinToString(",")
              if (seen.add(key)) {
                out.add(rec)
                taken++
              }
            }
            entry++
          }
        }
        leaf++
      }
    }
    return out
  }

  /**
   * A 20-byte node record holds a u32 edge start at byte 0, a u16 edge count at byte 4, and u32
   * leaf start and count at bytes 12 and 16. Ranges beyond the header counts make it null.
   */
  private fun nodeRecord(nodeId: Int): NodeRecord? {
    if (nodeId !in 0 until nodeCount) return null
    val o = nodeSecOff + nodeId * NODE_STRIDE
    if (o + NODE_STRIDE > data.size) return null
    val es = readU32(o)
    val ec = readU16(o + 4)
    val ls = readU32(o + 12)
    val lc = readU32(o + 16)
    if (es < 0 || es + ec > edgeCount || ls < 0 || ls + lc > leafCount) return null
    return NodeRecord(es, ec, ls, lc)
  }

  private fun edgeRecord(edgeIndex: Int): Triple<Int, Int, Int>? {
    if (edgeIndex !in 0 until edgeCount) return null
    val o = edgeSecOff + edgeIndex * EDGE_STRIDE
    if (o + EDGE_STRIDE > data.size) return null
    // A 10-byte edge record holds a u16 tag, a u32 string id at byte 2 and a u32 target at byte 6.
    return Triple(readU16(o), readU32(o + 2), readU32(o + 6))
  }

  private fun leafRecord(leafIndex: Int): Pair<Int, Int>? {
    if (leafIndex !in 0 until leafCount) return null
    val o = leafSecOff + leafIndex * LEAF_STRIDE
    if (o + LEAF_STRIDE > data.size) return null
    // A 6-byte leaf record holds a u32 entry start and a u16 entry count.
    val entryStart = readU32(o)
    val entryCount = readU16(o + 4)
    if (entryStart < 0 || entryStart + entryCount > this.entryCount) return null
    return Pair(entryStart, entryCount)
  }

  private fun readEntry(entryIndex: Int): MixedIndexEntry? {
    if (entryIndex !in 0 until entryCount) return null
    val o = entrySecOff + entryIndex * ENTRY_STRIDE
    if (o + ENTRY_STRIDE > data.size) return null
    // An 11-byte entry holds a u32 char-id start, a one-byte count at byte 4, a u32 frequency at
    // byte 5, and rank and source bytes at bytes 9 and 10. Entries with zero chars are rejected.
    val charStart = readU32(o)
    val charCount = data.getByte(o + 4)
    if (charStart < 0 || charCount <= 0 || charStart + charCount > charIdCount) return null
    val charIds = IntArray(charCount)
    var k = 0
    while (k < charCount) {
      // Char ids are consecutive u16 values, so index n sits at charIdsSecOff + 2n.
      val co = charIdsSecOff + (charStart + k) * 2
      if (co + 2 > data.size) return null
      charIds[k] = readU16(co)
      k++
    }
    val freq = readU32(o + 5).toLong()
    val rank = data.getByte(o + 9)
    val source = data.getByte(o + 10)
    return MixedIndexEntry(charIds, freq, rank, source)
  }

  private fun stringAt(stringId: Int): String? {
    if (stringId !in 0 until stringCount) return null
    // A 6-byte directory record holds a u32 offset relative to stringSecOff and a u16 byte length,
    // and the bytes are decoded as UTF-8.
    val o = stringDirOff + stringId * STRING_STRIDE
    if (o + STRING_STRIDE > data.size) return null
    val so = readU32(o)
    val len = readU16(o + 4)
    val start = stringSecOff + so
    // The start < stringSecOff test rejects offsets whose addition came out below the section
    // start.
    if (start < stringSecOff || start + len > data.size) return null
    return data.readUtf8(start, len)
  }

  private fun readU16(offset: Int): Int = data.readU16(offset)

  private fun readU32(offset: Int): Int = data.readU32(offset)

  private data class ChildMatch(val nodeIds: List<Int>, val allExact: Boolean)

  private data class NodeRecord(
    val edgeStart: Int,
    val edgeCount: Int,
    val subtreeLeafStart: Int,
    val subtreeLeafCount: Int
  )

  companion object {
    // 68 bytes hold the four-byte magic followed by sixteen 32-bit header fields.
    private const val HEADER_SIZE = 68
    private const val ROOT_STRIDE = 8
    private const val NODE_STRIDE = 20
    private const val EDGE_STRIDE = 10
    private const val LEAF_STRIDE = 6
    private const val ENTRY_STRIDE = 11
    private const val STRING_STRIDE = 6

    private const val MIXED_TRIE_LEAF_TARGET = 50
    private const val MIXED_TRIE_PREFIX_PER_NODE = 20

    // Returns null for a missing file, a failed open, a short header, a wrong magic, or any
    // exception from the constructor's checks, so callers never see those errors.
    fun load(file: File): MappedMixedTrieIndex? {
      if (!file.exists()) return null
      val slice = BinarySlice.openForIndexSlice(file, "mixed_mif4") ?: return null
      if (slice.size < HEADER_SIZE) return null
      if (slice.readUtf8(0, 4) != "MIF4") return null
      return try {
        MappedMixedTrieIndex(slice)
      } catch (_: Exception) {
        null
      }
    }
  }
}
