/*
 * Reads a binary index that maps a sequence of prefix character ids to a run of variable-length
 * tail records. load checks the header and the section order, and the constructor then caches the
 * header offsets. A lookup binary-searches a directory of 4-byte prefix-record offsets. The
 * matching record gives the run's start, relative to the tail section, and its record count.
 * Because tail records vary in length, they are decoded one after another. Reaching the nth tail
 * therefore walks every earlier record, and an optional jianpin prefix filter with a scan limit
 * bounds that work.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.nio.charset.StandardCharsets

internal class SuffixAssocIndex private constructor(private val data: BinarySlice) {
  val fileBytes: Int = data.size
  /**
   * The header holds the format version at byte 4, the prefix count at 8 and three section offsets
   * at 16, 20 and 24; bytes 12 to 15 are not read.
   */
  private val formatVersion = readU32(4)
  private val prefixCount = readU32(8)
  private val directoryOffset = readU32(16)
  private val prefixSectionOffset = readU32(20)
  private val tailSectionOffset = readU32(24)

  /**
   * Decodes at most scanLimit records of the matching run and keeps up to limit whose tailJianpin
   * starts with the filter. For example, with 50 records, scanLimit 10 and limit 5, no more than
   * 10 records are read.
   */
  fun tails(
    forPrefixCharIds: IntArray,
    limit: Int,
    tailJianpinPrefix: String = "",
    scanLimit: Int = Int.MAX_VALUE,
  ): List<SupplementalTailCandidate> {
    if (forPrefixCharIds.isEmpty()) return listOf()
    val meta = prefixRecord(forPrefixCharIds) ?: return listOf()
    return readTailList(meta.first, meta.second, limit, tailJianpinPrefix, scanLimit)
  }

  /**
   * Scans first to the limit from supplementalInitialScanLimit. If a filter was given and nothing
   * matched, it scans once more up to min(256, count). For example, with 400 records and an
   * initial limit of 32, the retry reads up to 256.
   */
  fun tailsAdaptive(
    forPrefixCharIds: IntArray,
    limit: Int,
    tailJianpinPrefix: String = "",
  ): List<SupplementalTailCandidate> {
    if (forPrefixCharIds.isEmpty() || limit <= 0) return listOf()
    val meta = prefixRecord(forPrefixCharIds) ?: return listOf()
    val count = meta.second
    val initial = supplementalInitialScanLimit(tailJianpinPrefix, count)
    val maxLimit = minOf(256, count)
    val primary = readTailList(meta.first, count, limit, tailJianpinPrefix, initial)
    if (tailJianpinPrefix.isNotEmpty() && initial < maxLimit && primary.isEmpty()) {
      return readTailList(meta.first, count, limit, tailJianpinPrefix, maxLimit)
    }
    return primary
  }

  /**
   * atByteOffset is relative to the tail section start.
   */
  fun tail(atByteOffset: Int): SupplementalTailCandidate? {
    if (atByteOffset < 0) return null
    val start = tailSectionOffset + atByteOffset
    // The start < tailSectionOffset test catches Int overflow when a large offset is added.
    if (start < tailSectionOffset || start >= data.size) {
      return null
    }
    return readTail(start)?.first
  }

  /**
   * Tail records have no fixed size, so reaching atIndex means decoding atIndex earlier records,
   * which is linear in atIndex.
   */
  fun tail(atIndex: Int, forPrefixCharIds: IntArray): SupplementalTailCandidate? {
    if (atIndex < 0) return null
    if (forPrefixCharIds.isEmpty()) return null
    val meta = prefixRecord(forPrefixCharIds) ?: return null
    if (atIndex >= meta.second) {
      return null
    }
    var cursor = tailSectionOffset + meta.first
    for (i in 0 until atIndex) {
      val record = readTail(cursor) ?: return null
      cursor = record.second
    }
    return readTail(cursor)?.first
  }

  /**
   * Returns a pair of the tail offset (relative to the tail section) and the record count. The
   * directory must be sorted in the order that comparePrefixRecord defines, and an unreadable
   * directory slot ends the search with null.
   */
  private fun prefixRecord(forPrefixCharIds: IntArray): Pair<Int, Int>? {
    if (prefixCount <= 0) return null
    var low = 0
    var high = prefixCount - 1
    while (low <= high) {
      // ushr keeps the midpoint non-negative even if low + high overflows Int.
      val mid = (low + high) ushr 1
      val rec = prefixRecordOffset(mid) ?: return null
      val order = comparePrefixRecord(rec, forPrefixCharIds)
      if (order == 0) {
        return readPrefixRecordMeta(rec)
      } else if (order < 0) {
        low = mid + 1
      } else {
        high = mid - 1
      }
    }
    return null
  }

  private fun prefixRecordOffset(index: Int): Int? {
    if (index < 0 || index >= prefixCount) return null
    val pos = directoryOffset + index * 4
    if (pos < 0 || pos + 4 > data.size) return null
    return readU32(pos)
  }

  /**
   * Compares ids one by one, then by length, so a shorter prefix sorts first. Record [5,7] against
   * query [5,9] gives -2, and the search moves up; [5] against [5,7] gives -1. An offset outside
   * the prefix section returns 1, so the search moves down, and a record truncated at the tail
   * section returns -1.
   */
  private fun comparePrefixRecord(offset: Int, ids: IntArray): Int {
    if (offset < prefixSectionOffset || offset >= tailSectionOffset) return 1
    val prefixLength = data.getByte(offset)
    var cursor = offset + 1
    val shared = minOf(prefixLength, ids.size)
    for (i in 0 until shared) {
      if (cursor + 2 > tailSectionOffset) return -1
      val id = readU16(cursor)
      if (id != ids[i]) return id - ids[i]
      cursor += 2
    }
    return prefixLength - ids.size
  }

  /**
   * The record is laid out as a length byte, then that many u16 ids, a u32 tail offset and a u16
   * count. The last 6 bytes must end before the tail section.
   */
  private fun readPrefixRecordMeta(offset: Int): Pair<Int, Int>? {
    if (offset < prefixSectionOffset || offset >= tailSectionOffset) return null
    var cursor = offset + 1 + data.getByte(offset) * 2
    if (cursor + 6 > tailSectionOffset) return null
    val tailByteOffset = readU32(cursor)
    cursor += 4
    val count = readU16(cursor)
    return Pair(tailByteOffset, count)
  }

  private fun readTailList(
    offset: Int,
    count: Int,
    limit: Int,
    tailJianpinPrefix: String,
    scanLimit: Int,
  ): List<SupplementalTailCandidate> {
    if (count <= 0 || limit <= 0) return listOf()
    // Adding as Long keeps a large offset from wrapping into range.
    val startLong = tailSectionOffset.toLong() + offset.toLong()
    if (startLong < tailSectionOffset || startLong >= data.size.toLong()) return listOf()
    var start = startLong.toInt()
    val out = ArrayList<SupplementalTailCandidate>(minOf(limit, count))
    // A negative scanLimit becomes 0, so nothing is scanned.
    val maxScan = minOf(count, scanLimit.coerceAtLeast(0))
    for (i in 0 until maxScan) {
      // A malformed record ends the scan, and the matches collected so far are still returned.
      val item = readTail(start) ?: break
      if (tailJianpinPrefix.isEmpty() || item.first.tailJianpin.startsWith(tailJianpinPrefix)) {
        out.add(item.first)
        if (out.size >= limit) break
      }
      // The cursor advances past records that fail the filter too, because each record can be
      // found only from the end of the one before it.
      start = item.second
    }
    return out
  }

  /**
   * Returns the decoded tail and the offset of the next record. A version 3 record with 2 prefix
   * ids and a 6-byte tail takes 1 + 4 + 1 + 6 + 2 = 14 bytes.
   */
  private fun readTail(start: Int): Pair<SupplementalTailCandidate, Int>? {
    if (start < tailSectionOffset || start >= data.size) return null
    val prefixLength = data.getByte(start)
    var cursor = start + 1
    // Records with zero prefix ids are treated as malformed.
    if (prefixLength <= 0 || cursor + prefixLength * 2 > data.size) return null
    val prefixCharIds = IntArray(prefixLength) { index -> readU16(cursor + index * 2) }
    cursor += prefixLength * 2
    if (cursor >= data.size) return null
    val tailLen = data.getByte(cursor)
    cursor++
    // Format 3 records carry no stored frequency, so their trailer is 4 bytes shorter.
    val tailFreqBytes = if (formatVersion >= 3) 2 else 6
    // For version 2, the 6 trailer bytes are a u32 frequency plus the syllable-count and
    // jianpin-length bytes.
    if (cursor + tailLen + tailFreqBytes > data.size) return null
    val tail = data.readUtf8(cursor, tailLen)
    cursor += tailLen
    val tailFreq = if (formatVersion >= 3) {
      SUPPLEMENTAL_STORE_FREQ.toLong()
    } else {
      readU32(cursor).toLong().also {
        cursor += 4
      }
    }
    val tailSyllableCount = data.getByte(cursor)
    val tailJianpinLen = data.getByte(cursor + 1)
    cursor += 2
    return Pair(
      SupplementalTailCandidate(
        prefixCharIds,
        tail,
        tailFreq,
        tailSyllableCount,
        tailJianpinLen,
      ),
      cursor,
    )
  }

  private fun readU16(offset: Int): Int {
    return data.readU16(offset)
  }

  private fun readU32(offset: Int): Int {
    return data.readU32(offset)
  }

  companion object {
    private const val HEADER_SIZE = 28

    /**
     * Returns null if the file is missing, the slice cannot be opened, the header fails validation
     * or construction throws.
     */
    fun load(file: File): SuffixAssocIndex? {
      if (!file.exists()) return null
      val data = BinarySlice.openForIndexSlice(file, "suffix_assoc") ?: return null
      if (!isValidHeaderSlice(data)) return null
      return try {
        SuffixAssocIndex(data)
      } catch (_: Exception) {
        null
      }
    }

    /**
     * Requires the magic, version 2 or 3, the order header ≤ directory ≤ prefix ≤ tail ≤ size, and
     * a directory that ends before the prefix section. For example, 100 prefixes at directory 28
     * need prefixSectionOffset ≥ 428, and 4L keeps the product from overflowing.
     */
    private fun isValidHeaderSlice(data: BinarySlice): Boolean {
      if (data.size < HEADER_SIZE) return false
      if (data.readUtf8(0, 4) != "SAF2") return false
      val version = data.readU32(4)
      if (version != 2 && version != 3) return false
      val prefixCount = data.readU32(8)
      val directoryOffset = data.readU32(16)
      val prefixSectionOffset = data.readU32(20)
      val tailSectionOffset = data.readU32(24)
      if (prefixCount < 0) return false
      if (directoryOffset < HEADER_SIZE) return false
      if (prefixSectionOffset < directoryOffset) return false
      if (tailSectionOffset < prefixSectionOffset) return false
      if (directoryOffset + prefixCount * 4L > prefixSectionOffset.toLong()) return false
      if (tailSectionOffset > data.size) return false
      return true
    }

    /**
     * Runs the same checks as isValidHeaderSlice on a raw byte array.
     */
    private fun isValidHeader(bytes: ByteArray): Boolean {
      if (bytes.size < HEADER_SIZE) return false
      if (String(bytes, 0, 4, StandardCharsets.US_ASCII) != "SAF2") return false
      val version = readU32Static(bytes, 4)
      if (version != 2 && version != 3) return false
      val prefixCount = readU32Static(bytes, 8)
      val directoryOffset = readU32Static(bytes, 16)
      val prefixSectionOffset = readU32Static(bytes, 20)
      val tailSectionOffset = readU32Static(bytes, 24)
      if (prefixCount < 0) return false
      if (directoryOffset < HEADER_SIZE) return false
      if (prefixSectionOffset < directoryOffset) return false
      if (tailSectionOffset < prefixSectionOffset) return false
      if (directoryOffset + prefixCount * 4L > prefixSectionOffset.toLong()) return false
      if (tailSectionOffset > bytes.size) return false
      return true
    }

    private const val SUPPLEMENTAL_STORE_FREQ = 1000

    /**
     * Reads big-endian. An out-of-range offset yields -1, which then fails the version or count
     * checks.
     */
    private fun readU32Static(bytes: ByteArray, offset: Int): Int {
      if (offset < 0 || offset + 4 > bytes.size) return -1
      return ((bytes[offset].toInt() and 0xff) shl 24) or
          ((bytes[offset + 1].toInt() and 0xff) shl 16) or
          ((bytes[offset + 2].toInt() and 0xff) shl 8) or
          (bytes[offset + 3].toInt() and 0xff)
    }
  }
}
