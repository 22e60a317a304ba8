/*
 * Finds entries for a jianpin pair by joining prefix and remainder with an underscore and
 * binary-searching a sorted key directory. Each directory slot is a 4-byte offset to a key record.
 * A key record is a length byte, the UTF-8 key, a u32 entry offset relative to the entry section
 * and a u16 entry count. Each entry is a length byte, then that many u16 prefix ids and a u32 tail
 * byte offset. load accepts only magic JPL2 and version 2, with the sections in order and inside
 * the file.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.nio.charset.StandardCharsets

internal class SuffixJianpinLookupIndex private constructor(private val data: BinarySlice) {
  val fileBytes: Int = data.size
  private val keyCount = readU32(8)
  private val directoryOffset = readU32(16)
  private val keySectionOffset = readU32(20)
  private val entrySectionOffset = readU32(24)

  fun lookup(
    prefixJianpin: String,
    remainderJianpin: String,
  ): List<SuffixJianpinLookupEntry> {
    if (prefixJianpin.isEmpty() || remainderJianpin.isEmpty() || keyCount <= 0) return listOf()
    // For example, "ab" and "cd" become the key "ab_cd".
    val target = "${prefixJianpin}_$remainderJianpin"
    var low = 0
    var high = keyCount - 1
    while (low <= high) {
      val mid = (low + high) ushr 1
      // An unreadable key ends the search with an empty list rather than skipping that slot.
      val key = keyAt(mid) ?: return listOf()
      if (key == target) return readEntries(mid)
      // String comparison orders by UTF-16 code units, so the file's keys must be sorted in that
      // order for the search to find them.
      if (key < target) {
        low = mid + 1
      } else {
        high = mid - 1
      }
    }
    return listOf()
  }

  private fun keyAt(index: Int): String? {
    if (index < 0 || index >= keyCount) return null
    val offset = readU32(directoryOffset + index * 4)
    // The key record must start inside the key section.
    if (offset < keySectionOffset || offset >= entrySectionOffset) return null
    val len = data.getByte(offset)
    val keyOffset = offset + 1
    // The key bytes must also end before the entry section.
    if (keyOffset + len > entrySectionOffset) return null
    return data.readUtf8(keyOffset, len)
  }

  /**
   * Reads the directory slot for the found index again and skips past the key to reach its entry
   * offset and count.
   */
  private fun readEntries(index: Int): List<SuffixJianpinLookupEntry> {
    if (index < 0 || index >= keyCount) return listOf()
    val keyRecordOffset = readU32(directoryOffset + index * 4)
    if (keyRecordOffset < keySectionOffset || keyRecordOffset >= entrySectionOffset) return listOf()
    val keyLen = data.getByte(keyRecordOffset)
    var cursor = keyRecordOffset + 1 + keyLen
    if (cursor + 6 > entrySectionOffset) return listOf()
    val entryOffsetRel = readU32(cursor)
    cursor += 4
    val entryCount = readU16(cursor)
    if (entryCount <= 0) return listOf()
    if (entryOffsetRel < 0) return listOf()
    val entryStartLong = entrySectionOffset.toLong() + entryOffsetRel.toLong()
    // A start equal to data.size passes this check, but the loop then stops at once and returns an
    // empty list.
    if (entryStartLong !in entrySectionOffset.toLong()..data.size.toLong()) return listOf()
    var start = entryStartLong.toInt()
    val out = ArrayList<SuffixJianpinLookupEntry>(entryCount)
    for (i in 0 until entryCount) {
      if (start >= data.size) break
      val prefixLen = data.getByte(start)
      start++
      if (prefixLen <= 0 || start + prefixLen * 2 + 4 > data.size) break
      val prefixIds = IntArray(prefixLen) { idx ->
        readU16(start + idx * 2)
      }
      start += prefixLen * 2
      val tailByteOffset = readU32(start)
      start += 4
      out.add(
        SuffixJianpinLookupEntry(
          prefixCharIds = prefixIds,
          tailByteOffset = tailByteOffset,
        ),
      )
    }
    return out
  }

  private fun readU16(offset: Int): Int {
    return data.readU16(offset)
  }

  private fun readU32(offset: Int): Int {
    return data.readU32(offset)
  }

  companion object {
    private const val HEADER_SIZE = 28

    fun load(file: File): SuffixJianpinLookupIndex? {
      if (!file.exists()) return null
      val data = BinarySlice.openForIndexSlice(file, "suffix_jianpin") ?: return null
      if (!isValidHeaderSlice(data)) return null
      return try {
        SuffixJianpinLookupIndex(data)
      } catch (_: Exception) {
        null
      }
    }

    private fun isValidHeaderSlice(data: BinarySlice): Boolean {
      if (data.size < HEADER_SIZE) return false
      if (data.readUtf8(0, 4) != "JPL2") return false
      if (data.readU32(4) != 2) return false
      val keyCount = data.readU32(8)
      val directoryOffset = data.readU32(16)
      val keySectionOffset = data.readU32(20)
      val entrySectionOffset = data.readU32(24)
      if (keyCount < 0) return false
      if (directoryOffset < HEADER_SIZE) return false
      if (keySectionOffset < directoryOffset) return false
      if (entrySectionOffset < keySectionOffset) return false
      if (directoryOffset + keyCount * 4L > keySectionOffset.toLong()) return false
      if (entrySectionOffset > data.size) return false
      return true
    }

    /**
     * Runs the same checks as isValidHeaderSlice on a raw byte array.
     */
    private fun isValidHeader(bytes: ByteArray): Boolean {
      if (bytes.size < HEADER_SIZE) return false
      if (String(bytes, 0, 4, StandardCharsets.US_ASCII) != "JPL2") return false
      if (readU32Static(bytes, 4) != 2) return false
      val keyCount = readU32Static(bytes, 8)
      val directoryOffset = readU32Static(bytes, 16)
      val keySectionOffset = readU32Static(bytes, 20)
      val entrySectionOffset = readU32Static(bytes, 24)
      if (keyCount < 0) return false
      if (directoryOffset < HEADER_SIZE) return false
      if (keySectionOffset < directoryOffset) return false
      if (entrySectionOffset < keySectionOffset) return false
      if (directoryOffset + keyCount * 4L > keySectionOffset.toLong()) return false
      if (entrySectionOffset > bytes.size) return false
      return true
    }

    /**
     * Reads big-endian with no bounds check. Its callers first require at least 28 bytes, which
     * covers every offset they pass.
     */
    private fun readU32Static(bytes: ByteArray, offset: Int): Int {
      return ((bytes[offset].toInt() and 0xff) shl 24) or
          ((bytes[offset + 1].toInt() and 0xff) shl 16) or
          ((bytes[offset + 2].toInt() and 0xff) shl 8) or
          (bytes[offset + 3].toInt() and 0xff)
    }
  }
}
