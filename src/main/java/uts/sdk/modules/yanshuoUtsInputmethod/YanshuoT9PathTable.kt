/*
 * Memory-maps a binary table that maps an ASCII digit string to a list of ASCII path strings, and
 * answers each lookup by binary search over the table's offset directory. openIfNeeded must
 * succeed before lookup can hit: it keeps the current mapping while the file's absolute path,
 * modification time and size all match, and otherwise clears every field and remaps. All state
 * sits in the object's private fields and is touched only while the one ReentrantLock is held, so
 * close, open and lookup never interleave. lookupJson wraps lookup in a fixed JSON shape with
 * "hit" telling a miss from a hit.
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
 * Mmapped reader for build/t9-path-table.bin.
 *
 * Format (big-endian):
 *   header: magic[4] "T9P1" | version u32 | nodeCount u32 | directoryOffset u32 | dataEnd u32
 *   directory: nodeCount u32 node offsets, sorted by key
 *   node: key[u8 len + bytes] | pathCount u8 | repeated paths [u8 len + bytes]
 */
object YanshuoT9PathTable {
  private val lock = ReentrantLock()

  /**
   * Null means no table is open, and every lookup then returns null.
   */
  private var buffer: ByteBuffer? = null
  private var count = 0
  private var directoryOffset = 0
  /**
   * These three record which file the buffer came from, so openIfNeeded can skip remapping. A
   * missing file gives 0 time and size.
   */
  private var mappedPath = ""
  private var mappedModificationMs = 0L
  private var mappedFileSize = 0L

  const val BIN_REL = "build/t9-path-table.bin"

  fun close() {
    lock.withLock(::clearMappingLocked)
  }

  fun openIfNeeded(sharedDir: File): Boolean = lock.withLock {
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
      return@withLock true
    }
    // On any failure openLocked leaves all fields cleared, so a good mapping is dropped once the
    // file changes into an invalid one.
    openLocked(bin, path, lastModified, fileSize)
  }

  fun lookup(digits: String): List<String>? = lock.withLock {
    lookupLocked(digits)
  }

  fun lookupJson(digits: String): JSONObject {
    val paths = lookup(digits)
    val arr = JSONArray()
    paths?.forEach { arr.put(it) }
    return JSONObject()
      .put("ok", true)
      .put("engine", "t9_path_table")
      .put("hit", paths != null)
      .put("paths", arr)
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
    // 20 bytes is the five-u32 header. FileChannel.map cannot map more than Int.MAX_VALUE bytes.
    if (!bin.isFile || fileSize < 20 || fileSize > Int.MAX_VALUE.toLong()) return false
    return try {
      // use closes the file, but a mapping stays valid after its channel is closed.
      RandomAccessFile(bin, "r").use { raf ->
        val buf = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize)
        buf.order(ByteOrder.BIG_ENDIAN)
        if (buf.limit() < 20) return false
        if (
          buf.get(0) != 'T'.code.toByte() ||
          buf.get(1) != '9'.code.toByte() ||
          buf.get(2) != 'P'.code.toByte() ||
          buf.get(3) != '1'.code.toByte()
        ) return false
        if (readU32(buf, 4) != 1) return false
        val nodeCount = readU32(buf, 8)
        val dirOffset = readU32(buf, 12)
        val dataEnd = readU32(buf, 16)
        // nodeCount is rejected when negative, which happens when readU32 reads a stored value of
        // 2^31 or more.
        if (nodeCount < 0 || dirOffset < 20 || dataEnd < dirOffset) return false
        if (dirOffset + nodeCount * 4 > dataEnd || dataEnd > buf.limit()) return false
        // Fields are assigned only after every header check passes, so a rejected file never
        // leaves half-set state.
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

  private fun lookupLocked(digits: String): List<String>? {
    // An empty key returns null, the same as a miss.
    val key = digits.toByteArray(StandardCharsets.US_ASCII)
    if (key.isEmpty()) return null
    val buf = buffer ?: return null
    if (count <= 0) return null
    return lookupBytesLocked(key, buf)
  }

  /**
   * Binary search over directory slots; with count 5 it first probes mid 2, then 0..1 or 3..4.
   */
  private fun lookupBytesLocked(key: ByteArray, buf: ByteBuffer): List<String>? {
    var lo = 0
    var hi = count - 1
    while (lo <= hi) {
      val mid = (lo + hi) ushr 1
      // Each directory slot is a u32 absolute offset to a node.
      val nodeOffset = readU32(buf, directoryOffset + mid * 4)
      val keyStart = nodeOffset + 1
      if (keyStart > buf.limit()) return null
      val keyLen = buf.get(nodeOffset).toInt() and 0xff
      if (keyLen < 0) return null
      val keyEnd = keyStart + keyLen
      val pathCountPos = keyEnd
      // A node whose length byte points past the buffer ends the search with null, and compareUTF8
      // then reads only bytes below the limit.
      if (pathCountPos + 1 > buf.limit()) return null
      val cmp = compareUTF8(key, buf, keyStart, keyEnd)
      when {
        cmp == 0 -> {
          val pathCount = buf.get(pathCountPos).toInt() and 0xff
          var cursor = pathCountPos + 1
          val out = ArrayList<String>(pathCount)
          repeat(pathCount) {
            // A truncated path makes the whole lookup return null rather than a partial list.
            if (cursor >= buf.limit()) return null
            val pathLen = buf.get(cursor).toInt() and 0xff
            cursor += 1
            if (pathLen < 0 || cursor + pathLen > buf.limit()) return null
            val pathBytes = ByteArray(pathLen)
            for (i in 0 until pathLen) pathBytes[i] = buf.get(cursor + i)
            cursor += pathLen
            val path = String(pathBytes, StandardCharsets.US_ASCII)
            // Empty paths are dropped, so a hit can return an empty list.
            if (path.isNotEmpty()) out.add(path)
          }
          return out
        }
        cmp < 0 -> hi = mid - 1
        else -> lo = mid + 1
      }
    }
    return null
  }

  /**
   * Compares the key with the node key as unsigned bytes, with a shorter prefix first: "23" vs
   * "234" gives -1, "3" vs "23" gives 1. The directory must be sorted in this same order.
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
   * Big-endian: bytes 00 00 01 02 give 258.
   */
  private fun readU32(buf: ByteBuffer, offset: Int): Int {
    return ((buf.get(offset).toInt() and 0xff) shl 24) or
      ((buf.get(offset + 1).toInt() and 0xff) shl 16) or
      ((buf.get(offset + 2).toInt() and 0xff) shl 8) or
      (buf.get(offset + 3).toInt() and 0xff)
  }
}
