/*
 * Reads a binary pinyin index with magic MIF3 and version 3 through a BinarySlice, answering key
 * lookups without parsing the whole file. The header holds counts and the offsets of six regions
 * that must appear in ascending order: the key directory, key records, fixed 11-byte entries,
 * 16-bit character ids, the segment lookup directory and the segment lookup records. Keys and
 * segment lookup keys are each found by binary search over their directory, so both must be stored
 * sorted in Kotlin String order. load prefilters the file, and the constructor validates the
 * header and offsets, throwing on any mismatch.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File

internal class MappedMixedIndex private constructor(private val data: BinarySlice) {
    val fileBytes: Int

    /**
     * Property initializers and init blocks run in textual order, so a short or foreign buffer
     * fails here with a specific message before any offset field is read.
     */
    init {
        if (data.size < HEADER_SIZE) throw Exception("mixed_pinyin_index truncated header")
        val magic = data.readUtf8(0, 4)
        if (magic != "MIF3") throw Exception("mixed_pinyin_index magic")
        if (readU32(4) != 3) throw Exception("mixed_pinyin_index version")
    }

    /**
     * These header fields sit at byte offsets 8 through 44, and each is read as a 32-bit value.
     */
    private val keyCount = readU32(8)
    private val entryCount = readU32(12)
    private val charIdCount = readU32(16)
    private val segmentLookupCount = readU32(20)
    private val keyDirectoryOffset = readU32(24)
    private val keySectionOffset = readU32(28)
    private val entrySectionOffset = readU32(32)
    private val charIdsSectionOffset = readU32(36)
    private val segmentLookupDirectoryOffset = readU32(40)
    private val segmentLookupSectionOffset = readU32(44)

    init {
        fileBytes = data.size
        // Each table must fit before the next region starts. For example, 10 keys with a directory
        // at 52 need keySectionOffset of at least 92. The Long multiplications keep these sums
        // from overflowing Int.
        if (keyDirectoryOffset < HEADER_SIZE.toInt() || keySectionOffset < keyDirectoryOffset || entrySectionOffset < keySectionOffset || charIdsSectionOffset < entrySectionOffset || segmentLookupDirectoryOffset < charIdsSectionOffset || segmentLookupSectionOffset < segmentLookupDirectoryOffset || keyDirectoryOffset + keyCount * 4L > keySectionOffset || entrySectionOffset + entryCount * ENTRY_STRIDE.toLong() > charIdsSectionOffset || charIdsSectionOffset + charIdCount * 2L > segmentLookupDirectoryOffset || segmentLookupDirectoryOffset + segmentLookupCount * 4L > segmentLookupSectionOffset || segmentLookupSectionOffset.toLong() > data.size) {
            throw Exception("mixed_pinyin_index invalid offsets")
        }
    }

    fun touchPages(stride: Int = 4096): Int {
        return data.touchPages(stride)
    }

    /**
     * Returns null rather than an empty list when the key is absent, its range is invalid, or no
     * entry in the range decodes. Undecodable entries are skipped.
     */
    fun entriesForKey(key: String): List<MixedIndexEntry>? {
        val keyIndex = keyIndexForKey(key) ?: return null
        val range = keyEntryRange(keyIndex) ?: return null
        if (range.second <= 0) return null

        var out = ArrayList<MixedIndexEntry>(range.second)
        for (i in range.first until range.first + range.second) {
            val entry = readEntry(i)
            if (entry != null) out.add(entry)
        }
        return if (out.isEmpty()) null else out
    }

    /**
     * Tries the exact key simplePinyin_segment_pos first. Otherwise it shortens the segment one
     * character at a time and collects keys listed under lookup keys of the form
     * simplePinyin_pos_prefix, so "zhon" tries zhon, zho, zh, then z. Results are deduplicated in
     * first-seen order and capped at 100.
     */
    fun candidateKeys(simplePinyin: String, pos: Int, typedSegment: String): List<String> {
        // Lowercases the segment and removes all whitespace, so "Zh On" becomes "zhon". If nothing
        // remains, no keys are returned.
        val normalizedSegment = typedSegment.lowercase().replace(Regex("\\s+"), "")
        if (normalizedSegment.length == 0) return listOf<String>()
        val exact = simplePinyin + "_" + normalizedSegment + "_" + pos.toString()
        val exactEntries = entriesForKey(exact)
        if (exactEntries != null && exactEntries.isNotEmpty()) return listOf(exact)

        var keys = ArrayList<String>()
        var seen = LinkedHashSet<String>()
        var len = normalizedSegment.length
        while (len > 0 && keys.size < 100) {
            val segment = normalizedSegment.substring(0, len)
            val seenIndices = segmentKeyIndices(simplePinyin + "_" + pos.toString() + "_" + segment)
            for (keyIndex in seenIndices) {
                if (keys.size >= 100) break
                val key = keyString(keyIndex)
                // Skips indices whose key can't be read, and keys already added from a longer
                // prefix.
                if (key == null || !seen.add(key)) continue
                keys.add(key)
            }
            len -= 1
        }
        return keys
    }

    /**
     * If any probed key is unreadable, the search returns null instead of choosing a direction.
     */
    private fun keyIndexForKey(key: String): Int? {
        if (keyCount <= 0) return null
        var lo = 0
        var hi = keyCount - 1
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi passes
            // Int.MAX_VALUE.
            var mid = (lo + hi) ushr 1
            var current = keyString(mid) ?: return null
            if (current == key) return mid
            if (current < key) {
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return null
    }

    /**
     * Each directory slot holds an absolute offset to a 16-bit byte length followed by the UTF-8
     * key text. The whole key must end before the entry section.
     */
    private fun keyString(index: Int): String? {
        if (index < 0 || index >= keyCount) return null
        var directory = readU32(keyDirectoryOffset + index * 4)
        if (directory < keySectionOffset || directory >= entrySectionOffset) return null
        if (directory + 2 > data.size) return null
        var byteLength = readU16(directory)
        if (directory + 2 + byteLength > entrySectionOffset) return null
        return data.readUtf8(directory + 2, byteLength)
    }

    /**
     * After the key text, a record holds a 32-bit first entry index and a 16-bit count, and these
     * six bytes must end before the entry section. For example, start 40 with count 3 gives
     * entries 40 to 42 and needs entryCount of at least 43.
     */
    private fun keyEntryRange(keyIndex: Int): Pair<Int, Int>? {
        if (keyIndex < 0 || keyIndex >= keyCount) return null
        val directory = readU32(keyDirectoryOffset + keyIndex * 4)
        if (directory < keySectionOffset || directory >= entrySectionOffset) return null
        if (directory + 2 > data.size) return null
        val keyLen = readU16(directory)
        var pos = directory + 2 + keyLen
        if (pos + 6 > entrySectionOffset) return null
        var entryStart = readU32(pos)
        var entryCount = readU16(pos + 4)
        if (entryStart < 0 || entryCount <= 0 || entryStart.toLong() + entryCount > this.entryCount) return null
        return Pair(entryStart, entryCount)
    }

    /**
     * Uses the same binary search as keyIndexForKey, but over segment lookup keys. An exact match
     * returns its stored key indices; anything else returns an empty list.
     */
    private fun segmentKeyIndices(lookupKey: String): List<Int> {
        if (segmentLookupCount <= 0) return emptyList()
        var lo = 0
        var hi = segmentLookupCount - 1
        while (lo <= hi) {
            var mid = (lo + hi) ushr 1
            val current = segmentLookupKey(mid) ?: return emptyList()
            if (current == lookupKey) return readSegmentLookupIndices(mid)
            if (current < lookupKey) {
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return emptyList()
    }

    private fun segmentLookupKey(index: Int): String? {
        if (index < 0 || index >= segmentLookupCount) return null
        val directory = readU32(segmentLookupDirectoryOffset + index * 4)
        // Unlike key records, segment records are bounded only by the end of the data.
        if (directory < segmentLookupSectionOffset) return null
        if (directory + 2 > data.size) return null
        val keyLen = readU16(directory)
        if (directory + 2 + keyLen > data.size) return null
        return data.readUtf8(directory + 2, keyLen)
    }

    /**
     * Skips the lookup key text, then reads a 16-bit count and that many 16-bit key indices. A
     * truncated record returns the indices read so far. Because indices are 16-bit, only the first
     * 65536 keys can be referenced.
     */
    private fun readSegmentLookupIndices(index: Int): List<Int> {
        if (index < 0 || index >= segmentLookupCount) return emptyList()
        val directory = readU32(segmentLookupDirectoryOffset + index * 4)
        if (directory < segmentLookupSectionOffset) return emptyList()
        if (directory + 2 > data.size) return emptyList()
        var pos = directory + 2 + readU16(directory)
        if (pos + 2 > data.size) return emptyList()
        val count = readU16(pos)
        pos += 2
        val keys = ArrayList<Int>(count)
        for (i in 0 until count) {
            if (pos + 2 > data.size) break
            keys.add(readU16(pos))
            pos += 2
        }
        return keys
    }

    /**
     * An entry is a 32-bit index into the char id table, a 1-byte char count, a 32-bit frequency,
     * a 1-byte pos id and a 1-byte tag. The offset is computed as a Long, so a large index can't
     * overflow before the bounds check.
     */
    private fun readEntry(entryIndex: Int): MixedIndexEntry? {
        if (entryIndex < 0 || entryIndex >= entryCount) return null
        val entryOffset = entrySectionOffset + entryIndex * ENTRY_STRIDE.toLong()
        if (entryOffset < 0 || entryOffset + ENTRY_STRIDE > data.size) return null
        val offset = entryOffset.toInt()
        val charOffset = readU32(offset)
        val charLen = data.getByte(offset + 4).toInt()
        if (charOffset < 0 || charLen <= 0 || charOffset + charLen > charIdCount) return null
        val chars = IntArray(charLen)
        for (i in 0 until charLen) {
            // Char id i is read at charIdsSectionOffset + (charOffset + i) * 2, so charOffset 5
            // with i 1 reads at the section start plus 12.
            val id = charIdsSectionOffset + (charOffset + i) * 2L
            if (id + 2 > data.size) return null
            chars[i] = data.readU16(id.toInt())
        }
        return MixedIndexEntry(
            charIds = chars,
            frequency = data.readU32(offset + 5).toLong(),
            posId = data.getByte(offset + 9).toInt(),
            tag = data.getByte(offset + 10).toInt(),
        )
    }

    private fun readU16(offset: Int): Int {
        return data.readU16(offset)
    }

    private fun readU32(offset: Int): Int {
        return data.readU32(offset)
    }

    companion object {
        /**
         * This is the minimum buffer size, and the key directory may not start before this many
         * bytes.
         */
        private const val HEADER_SIZE = 52
        /**
         * The byte size of one entry record; readEntry's field offsets 0, 4, 5, 9 and 10 fill it
         * exactly.
         */
        private const val ENTRY_STRIDE = 11

        /**
         * Returns null for a missing file, an unopenable slice, a short or non-MIF3 buffer, or any
         * exception from the constructor, so callers receive either a validated index or null.
         */
        fun load(file: File): MappedMixedIndex? {
            if (!file.exists()) return null
            val data = BinarySlice.openForIndexSlice(file, "mixed_mif3") ?: return null
            if (data.size < HEADER_SIZE) return null
            val magic = data.readUtf8(0, 4)
            if (magic != "MIF3") return null
            return try {
                MappedMixedIndex(data)
            } catch (e: Exception) {
                null
            }
        }
    }
}
