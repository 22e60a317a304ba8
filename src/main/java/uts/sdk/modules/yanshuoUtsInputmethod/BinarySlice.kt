/*
 * Gives random-access big-endian reads over a file or a byte array without a cursor. Files are
 * memory-mapped when possible. If mapping fails, openForIndexSlice reads the file into heap only
 * when it is at most 256 KiB; otherwise it reports the failure. Every read is bounds-checked and
 * returns 0 or an empty string when out of range, so callers must validate the layout themselves
 * rather than rely on exceptions.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets

/** 大端只读字节切片，优先 mmap，小文件可回退到堆内存。 */
internal class BinarySlice private constructor(private val buffer: ByteBuffer) {
    val size: Int get() = buffer.limit()

    fun getByte(offset: Int): Int {
        if (offset < 0 || offset >= size) return 0
        return buffer.get(offset).toInt() and 0xFF
    }

    /** 按步长逐页读取一个字节以预热映射页，返回读取次数。 */
    fun touchPages(stride: Int = PAGE_TOUCH_STRIDE): Int {
        // With size 10000 and the default 4096 stride, the loop touches offsets 0, 4096 and 8192,
        // then the last byte 9999, returning 4.
        val step = if (stride <= 0) PAGE_TOUCH_STRIDE else stride
        if (size <= 0) return 0
        var touched = 0
        var i = 0
        while (i < size) {
            getByte(i)
            touched++
            i += step
        }
        // The final byte is read separately because the stride loop can stop before the last page.
        if (size > 1) {
            getByte(size - 1)
            touched++
        }
        return touched
    }

    fun readU16(offset: Int): Int {
        if (offset < 0 || offset + 2 > size) return 0
        return ((getByte(offset) shl 8) or getByte(offset + 1)) and 0xFFFF
    }

    /**
     * The result is a signed Int, so values of 2^31 or more come back negative.
     */
    fun readU32(offset: Int): Int {
        if (offset < 0 || offset + 4 > size) return 0
        return (getByte(offset) shl 24) or (getByte(offset + 1) shl 16) or
            (getByte(offset + 2) shl 8) or getByte(offset + 3)
    }

    fun readUtf8(offset: Int, length: Int): String {
        if (length <= 0 || offset < 0 || offset + length > size) return ""
        val out = ByteArray(length)
        for (i in 0 until length) {
            out[i] = buffer.get(offset + i)
        }
        return String(out, StandardCharsets.UTF_8)
    }

    companion object {
        private const val PAGE_TOUCH_STRIDE = 4096
        private const val HEAP_FALLBACK_MAX_BYTES = (256 * 1024).toLong()

        fun mmap(file: File): BinarySlice? {
            if (!file.exists()) return null
            val len = file.length()
            // Empty files and files beyond Int range are refused, since size and offsets are Int.
            if (len <= 0 || len > Int.MAX_VALUE) return null
            return try {
                // Closing the channel after mapping is harmless, because a mapped buffer stays
                // valid independently of its channel.
                RandomAccessFile(file, "r").use { raf ->
                    val channel = raf.channel
                    val buffer = channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        0,
                        len
                    )
                    buffer.order(ByteOrder.BIG_ENDIAN)
                    BinarySlice(buffer)
                }
            } catch (e: Exception) {
                null
            }
        }

        fun wrap(bytes: ByteArray): BinarySlice {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            return BinarySlice(buffer)
        }

        fun openForIndexSlice(file: File, label: String): BinarySlice? {
            val mapped = mmap(file)
            if (mapped != null) return mapped
            val len = file.length()
            if (!file.exists() || len <= 0) return null
            // Files above 256 KiB are not copied to heap; the failure is reported under label and
            // null is returned.
            if (len > HEAP_FALLBACK_MAX_BYTES) {
                NativePinyinMmapFailureReporter.report(label, len, file.absolutePath, "mmap_failed_skip_heap")
                return null
            }
            return try {
                val bytes = file.readBytes()
                if (bytes.isEmpty()) null else wrap(bytes)
            } catch (e: Exception) {
                NativePinyinMmapFailureReporter.report(
                    label,
                    len,
                    file.absolutePath,
                    "heap_fallback_failed:${e.message ?: "unknown"}"
                )
                null
            }
        }
    }
}
