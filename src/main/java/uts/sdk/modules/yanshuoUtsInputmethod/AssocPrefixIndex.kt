/*
 * Looks up association tails for a sequence of prefix character ids in a big-endian binary file.
 * load checks the 28-byte header and section bounds before building the index. lookup
 * binary-searches a directory of key-record offsets, reads the matching record's item range, and
 * decodes up to limit fixed 9-byte items. All reads go through one shared BinarySlice, and a
 * malformed record yields null or is skipped rather than throwing.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File

/** 按前缀字 id 查询联想尾字的二进制索引（APF1 格式）。 */
internal class AssocPrefixIndex private constructor(private val data: BinarySlice) {
    private val keyCount: Int = data.readU32(8)
    private val itemCount: Int = data.readU32(12)
    private val directoryOffset: Int = data.readU32(16)
    private val keySectionOffset: Int = data.readU32(20)
    private val itemSectionOffset: Int = data.readU32(24)

    fun lookup(prefixCharIds: IntArray, limit: Int): List<AssocPrefixTail> {
        if (prefixCharIds.isEmpty() || limit <= 0 || keyCount <= 0) return emptyList()
        val keyIndex = keyIndexFor(prefixCharIds) ?: return emptyList()
        val meta = keyRecordMeta(keyIndex) ?: return emptyList()
        // meta is (first item index, item count); the count is capped by limit, and unreadable
        // items are skipped, so the result can be shorter than count.
        val count = minOf(meta.second, limit)
        val out = ArrayList<AssocPrefixTail>(count)
        for (i in 0 until count) {
            val tail = readItem(meta.first + i) ?: continue
            out.add(tail)
        }
        return out
    }

    /**
     * The binary search assumes directory entries are sorted in the order compareKeyRecord uses:
     * ids compared one by one, then the shorter key first.
     */
    private fun keyIndexFor(prefixCharIds: IntArray): Int? {
        var low = 0
        var high = keyCount - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val record = keyRecordOffset(mid) ?: return null
            val compare = compareKeyRecord(record, prefixCharIds)
            when {
                compare == 0 -> return mid
                compare < 0 -> low = mid + 1
                else -> high = mid - 1
            }
        }
        return null
    }

    private fun keyRecordOffset(index: Int): Int? {
        if (index < 0 || index >= keyCount) return null
        val slot = directoryOffset + index * 4
        if (slot < directoryOffset || slot + 4 > keySectionOffset) return null
        return data.readU32(slot)
    }

    private fun compareKeyRecord(offset: Int, ids: IntArray): Int {
        // An offset outside the key section compares as greater than any query, which moves the
        // search to lower indices.
        if (offset < keySectionOffset || offset >= itemSectionOffset) return 1
        var pos = offset
        val len = data.getByte(pos)
        pos += 1
        val n = minOf(len, ids.size)
        for (k in 0 until n) {
            // A record whose ids run into the item section compares as smaller, which moves the
            // search upward.
            if (pos + 2 > itemSectionOffset) return -1
            val cur = data.readU16(pos)
            val expected = ids[k]
            if (cur != expected) return cur - expected
            pos += 2
        }
        // When all shared ids are equal, the length difference decides: stored [5, 7] against
        // query [5] gives 1, so the stored key sorts after.
        return len - ids.size
    }

    private fun keyRecordMeta(index: Int): Pair<Int, Int>? {
        val offset = keyRecordOffset(index) ?: return null
        if (offset < keySectionOffset || offset >= itemSectionOffset) return null
        val len = data.getByte(offset)
        // A key record is one length byte and len 16-bit ids, followed by a 32-bit first item
        // index and a one-byte item count.
        val meta = offset + 1 + len * 2
        if (meta + 5 > itemSectionOffset) return null
        val startPos = data.readU32(meta)
        val cnt = data.getByte(meta + 4)
        // readU32 yields a signed Int, so a start index with the top bit set reads as negative and
        // is rejected here.
        if (startPos < 0 || startPos + cnt > itemCount) return null
        return startPos to cnt
    }

    private fun readItem(index: Int): AssocPrefixTail? {
        if (index < 0 || index >= itemCount) return null
        // Each item is 9 bytes: a tail length byte, two 16-bit id slots, and a 32-bit score. The
        // second slot is ignored when the length is 1.
        val offset = itemSectionOffset + index * ITEM_STRIDE
        if (offset < itemSectionOffset || offset + ITEM_STRIDE > data.size) return null
        val tailCount = data.getByte(offset)
        if (tailCount <= 0 || tailCount > 2) return null
        val tail = if (tailCount == 1) {
            intArrayOf(data.readU16(offset + 1))
        } else {
            intArrayOf(data.readU16(offset + 1), data.readU16(offset + 3))
        }
        val score = data.readU32(offset + 5).toLong()
        return AssocPrefixTail(tailCharIds = tail, score = score)
    }

    companion object {
        private const val HEADER_SIZE = 28
        private const val ITEM_STRIDE = 9

        fun load(file: File): AssocPrefixIndex? {
            if (!file.exists()) return null
            val slice = BinarySlice.openForIndexSlice(file, "assoc_prefix") ?: return null
            if (slice.size < HEADER_SIZE) return null
            if (slice.readUtf8(0, 4) != "APF1") return null
            val version = slice.readU32(4)
            if (version != 1) return null
            val keyCount = slice.readU32(8)
            val itemCount = slice.readU32(12)
            val dirOffset = slice.readU32(16)
            val keySectionOffset = slice.readU32(20)
            val itemSectionOffset = slice.readU32(24)
            if (dirOffset < HEADER_SIZE || keySectionOffset < dirOffset || itemSectionOffset < keySectionOffset) return null
            // The count is widened to Long so that a huge key count cannot overflow the bound
            // check.
            if (dirOffset + keyCount.toLong() * 4L > keySectionOffset) return null
            if (itemSectionOffset + itemCount.toLong() * ITEM_STRIDE > slice.size) return null
            return try {
                AssocPrefixIndex(slice)
            } catch (e: Exception) {
                null
            }
        }
    }
}
