/*
 * Memory-maps a binary table from UTF-8 words to 32-bit frequency values and finds a word by
 * binary search over a directory of node offsets, each node holding a u16 key length, the key
 * bytes and a u32 value. openIfNeeded must run first; it keeps the mapping while path,
 * modification time and size match, and otherwise clears all fields and remaps, accepting only
 * magic "WFQ2" and version 2. Every read of the shared fields happens under one lock.
 * fillCandidates writes missing frequencies into candidate JSON, falling back to a pseudo
 * frequency from the candidate's position when the word is absent or the table is not open.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * T9 词典词频 mmap 读取（build/word-freq-t9.bin）。
 */
object YanshuoT9WordFreqTable {
  const val RANK_FREQ_BASE = 100000
  const val RANK_FREQ_STEP = 100

  /** 按候选排名生成伪词频：RANK_FREQ_BASE - rank * RANK_FREQ_STEP，最小为 1 */
  fun rankPseudoFreq(rank: Int): Int {
    // Negative ranks are clamped to 0, giving RANK_FREQ_BASE.
    val r = if (rank < 0) 0 else rank
    val v = RANK_FREQ_BASE - r * RANK_FREQ_STEP
    // Rank 3 gives 99700 and rank 999 gives 100. Rank 1000 gives 0, and any rank from 1000 upward
    // gives 1.
    return if (v > 0) v else 1
  }

  const val BIN_REL = "build/word-freq-t9.bin"

  private val lock = ReentrantLock()

  /**
   * Null means no table is open, and every lookup returns null.
   */
  private var buffer: ByteBuffer? = null
  private var count = 0
  private var directoryOffset = 0
  private var mappedPath = ""
  private var mappedModificationMs = 0L
  private var mappedFileSize = 0L

  fun close() {
    lock.withLock {
      clearMappingLocked()
    }
  }

  fun openIfNeeded(sharedDir: File): Boolean {
    lock.withLock {
      val bin = File(sharedDir, BIN_REL)
      val path = bin.absolutePath
      val lastModified = if (bin.isFile) bin.lastModified() else 0L
      val fileSize = if (bin.isFile) bin.length() else 0L
      if (
        buffer != null &&
        mappedPath == path &&
        mappedModificationMs == lastModified &&
        mappedFileSize == fileSize
      ) {
        return true
      }
      return openLocked(bin, path, lastModified, fileSize)
    }
  }

  fun lookup(word: String): Int? {
    lock.withLock {
      // Keys are UTF-8 bytes and are compared as unsigned bytes, matching the table's key order.
      val bytes = word.toByteArray(StandardCharsets.UTF_8)
      if (bytes.isEmpty()) return null
      val buf = buffer ?: return null
      if (count <= 0) return null
      return lookupBytesLocked(bytes, buf)
    }
  }

  /**
   * The lock is taken once for the whole batch. The output has the same length and order as the
   * input, with null for empty words, misses, or no open table.
   */
  fun lookupBatch(words: List<String>): List<Int?> {
    lock.withLock {
      val buf = buffer ?: return words.map { null }
      if (count <= 0) return words.map { null }
      val out = ArrayList<Int?>(words.size)
      for (w in words) {
        val bytes = w.toByteArray(StandardCharsets.UTF_8)
        out.add(if (bytes.isEmpty()) null else lookupBytesLocked(bytes, buf))
      }
      return out
    }
  }

  /**
   * 为 freq / frequency 缺失或非正的候选填入 mmap 词频；未命中时用档内排名的伪词频（rankPseudoFreq）。
   */
  fun fillCandidates(result: JSONObject): JSONObject {
    // The object is changed in place and returned. It comes back untouched when "candidates" is
    // absent or empty.
    val arr = result.optJSONArray("candidates") ?: return result
    if (arr.length() == 0) return result
    lock.withLock {
      val buf = buffer
      val tableReady = buf != null && count > 0
      for (i in 0 until arr.length()) {
        // A skipped non-object entry still uses up an index, so the rank is the array position.
        val c = arr.optJSONObject(i) ?: continue
        // A positive value in "freq" or "frequency" is kept. Otherwise the result is written to
        // "freq" only.
        if (c.optLong("freq", 0L) > 0L || c.optLong("frequency", 0L) > 0L) continue
        val word = c.optString("word", "")
        val resolved =
          if (!tableReady || buf == null || word.isEmpty()) {
            null
          } else {
            lookupBytesLocked(word.toByteArray(StandardCharsets.UTF_8), buf)
          }
        // A missed word at index 2 gets 100000 - 200 = 99800.
        val v = resolved ?: rankPseudoFreq(i)
        c.put("freq", v.toLong())
      }
    }
    return result
  }

  fun lookupBatchJson(words: JSONArray): JSONObject {
    val wordList = ArrayList<String>(words.length())
    for (i in 0 until words.length()) {
      // Missing entries become "" and so map to null.
      wordList.add(words.optString(i, ""))
    }
    val freqs = lookupBatch(wordList)
    val outArr = JSONArray()
    for (f in freqs) {
      if (f == null) {
        // Explicit JSON null keeps each frequency at the same index as its word.
        outArr.put(JSONObject.NULL)
      } else {
        outArr.put(f)
      }
    }
    return JSONObject()
      .put("ok", true)
      .put("engine", "t9_word_freq")
      .put("freqs", outArr)
  }

  private fun clearMappingLocked() {
    buffer = null
    count = 0
    directoryOffset = 0
    mappedPath = ""
    mappedModificationMs = 0L
    mappedFileSize = 0L
  }

  private fun openLocked(bin: File, path: String, lastModified: Long, fileSize: Long): Boolean {
    clearMappingLocked()
    // 20 bytes is the header. Larger files cannot be mapped into one buffer.
    if (!bin.isFile || fileSize < 20 || fileSize > Int.MAX_VALUE.toLong()) return false
    return try {
      RandomAccessFile(bin, "r").use { raf ->
        val buf = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize)
        buf.order(ByteOrder.BIG_ENDIAN)
        if (buf.limit() < 20) return false
        if (
          buf.get(0) != 'W'.code.toByte() ||
          buf.get(1) != 'F'.code.toByte() ||
          buf.get(2) != 'Q'.code.toByte() ||
          buf.get(3) != '2'.code.toByte()
        ) return false
        if (readU32(buf, 4) != 2) return false
        val nodeCount = readU32(buf, 8)
        val dirOffset = readU32(buf, 12)
        val dataEnd = readU32(buf, 16)
        if (nodeCount < 0 || dirOffset < 20 || dataEnd < dirOffset) return false
        // The directory of nodeCount u32 offsets must fit before dataEnd, and dataEnd must fit in
        // the file.
        if (dirOffset + nodeCount * 4 > dataEnd || dataEnd > buf.limit()) return false
        buffer = buf
        count = nodeCount
        directoryOffset = dirOffset
        mappedPath = path
        mappedModificationMs = lastModified
        mappedFileSize = fileSize
        true
      }
    } catch (e: Exception) {
      false
    }
  }

  private fun lookupBytesLocked(key: ByteArray, buf: ByteBuffer): Int? {
    var lo = 0
    var hi = count - 1
    while (lo <= hi) {
      val mid = (lo + hi) ushr 1
      val nodeOffset = readU32(buf, directoryOffset + mid * 4)
      val keyStart = nodeOffset + 2
      if (keyStart > buf.limit()) return null
      // A u16 key length allows keys of up to 65535 bytes.
      val keyLen = readU16(buf, nodeOffset)
      if (keyLen < 0) return null
      val valuePos = keyStart + keyLen
      // Checks that the 4-byte value after the key lies inside the buffer.
      if (valuePos + 4 > buf.limit()) return null
      val cmp = compareUTF8(key, buf, keyStart, valuePos)
      when {
        // Values of 2^31 or more come back negative, because readU32 returns an Int.
        cmp == 0 -> return readU32(buf, valuePos)
        cmp < 0 -> hi = mid - 1
        else -> lo = mid + 1
      }
    }
    return null
  }

  /**
   * Unsigned byte order sorts UTF-8 lead bytes, which are 0x80 or more, after all ASCII bytes, and
   * a shorter prefix sorts first.
   */
  private fun compareUTF8(key: ByteArray, buf: ByteBuffer, start: Int, end: Int): Int {
    val length = end - start
    val commonLength = minOf(key.size, length)
    for (i in 0 until commonLength) {
      val left = key[i].toInt() and 0xff
      val right = buf.get(start + i).toInt() and 0xff
      if (left != right) return if (left < right) -1 else 1
    }
    if (key.size == length) return 0
    return if (key.size < length) -1 else 1
  }

  /**
   * Big-endian: bytes 01 00 give 256.
   */
  private fun readU16(buf: ByteBuffer, offset: Int): Int {
    return ((buf.get(offset).toInt() and 0xff) shl 8) or
      (buf.get(offset + 1).toInt() and 0xff)
  }

  /**
   * Big-endian: bytes 00 01 86 A0 give 100000.
   */
  private fun readU32(buf: ByteBuffer, offset: Int): Int {
    return ((buf.get(offset).toInt() and 0xff) shl 24) or
      ((buf.get(offset + 1).toInt() and 0xff) shl 16) or
      ((buf.get(offset + 2).toInt() and 0xff) shl 8) or
      (buf.get(offset + 3).toInt() and 0xff)
  }
}
