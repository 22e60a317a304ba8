/*
 * Reads a whole file into a byte array once, then decodes it front to back with a single cursor.
 * Each read advances the cursor, so fields must be read in file order. A read past the end throws
 * instead of returning partial data.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/** 加载全量 bytes 后顺序读取 */
internal class BinaryReader(file: File) {
    val bytes: ByteArray
    private var offset = 0

    init {
        val len = file.length().toInt()
        bytes = ByteArray(len)
        file.inputStream().use { input ->
            var read = 0
            // One read call may return fewer bytes than asked, hence the loop. If the stream ends
            // early, the remaining bytes stay zero.
            while (read < len) {
                val n = input.read(bytes, read, len - read)
                if (n <= 0) break
                read += n
            }
        }
    }

    fun readMagic(): String = readString(4)

    fun readUInt8(): Int {
        ensure(1)
        return bytes[offset++].toInt() and 0xFF
    }

    fun readUInt16(): Int = ((readUInt8() shl 8) or readUInt8()) and 0xFFFF

    /**
     * The value is returned as Long so the full unsigned 32-bit range stays positive.
     */
    fun readUInt32(): Long = ((readUInt8().toLong() shl 24) +
        (readUInt8().toLong() shl 16) +
        (readUInt8().toLong() shl 8) +
        readUInt8().toLong())

    fun readString(byteLen: Int): String {
        ensure(byteLen)
        val out = ByteArray(byteLen)
        for (i in 0 until byteLen) {
            out[i] = bytes[offset + i]
        }
        offset += byteLen
        return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(out)).toString()
    }

    /**
     * Returns the backing array itself, not a copy, regardless of the cursor.
     */
    fun rawBytes(): ByteArray = bytes

    private fun ensure(count: Int) {
        if (count < 0 || offset + count > bytes.size) {
            throw Exception("native_pinyin_binary_truncated")
        }
    }
}
