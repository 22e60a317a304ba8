/*
 * Loads a binary table that maps a whole committed string to symbol candidates with scene flags,
 * then answers lookups singly or as a JSON batch. load builds the map once, with keys also kept
 * longest first for suffix matching. lookupSymbols normalizes the word and tries an exact match,
 * then strips one mood particle or degree prefix at a time and retries. In the association scene
 * it finally falls back to the longest key that ends the word. batchLookupPayload parses the
 * request and runs lookupSymbols per word.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * 分词符号候选建议：匹配上屏词 / 联想上屏词，返回应展示的符号候选。
 */
class CandidateSuggestIndex private constructor(
  private val entries: Map<String, CandidateSuggestEntry>,
  private val associationSuffixKeys: List<String>
) {
  companion object {
    val EMPTY: CandidateSuggestIndex = CandidateSuggestIndex(emptyMap(), emptyList())

    /**
     * Sorted longest first so a longer item wins over a shorter one it ends with; the sort is
     * stable, so equal-length items keep list order.
     */
    private val trailingMoodParticles = listOf(
      "了", "啦", "啊", "呀", "喔", "哦", "呗", "嘛", "呐", "哈", "滴", "哟", "呢"
    ).sortedByDescending { it.length }

    /**
     * Longest first, so "非常非常好" loses all four prefix characters in one step instead of matching
     * "非常" twice.
     */
    private val degreePrefixes = listOf(
      "非常非常", "最最", "万分", "无比", "极其", "非常", "特别", "十分", "超级", "尤为", "相当",
      "着实", "实在", "格外", "好生", "真是", "真的", "还挺", "还很", "还真", "还蛮", "很", "太",
      "超", "真", "最", "更", "挺", "蛮", "颇", "稍", "略"
    ).sortedByDescending { it.length }

    /**
     * 联想场景下为特定字补充的标点候选。
     */
    private val associationExtras: Map<String, List<String>> = mapOf(
      "啊" to listOf("！"),
      "呀" to listOf("！"),
      "哇" to listOf("！")
    )

    /**
     * Layout, all little-endian: 4-byte header, u32 version, u32 entry count, then per entry a u16
     * key length, the key bytes, a scene byte, a symbol-count byte, and per symbol a u16 length
     * plus bytes. A missing file, wrong header or version, truncation, a zero length, or any
     * exception gives null.
     */
    fun load(file: File): CandidateSuggestIndex? {
      if (!file.exists()) {
        return null
      }
      return try {
        val bytes = file.readBytes()
        if (bytes.size < 12) return null
        val header = String(bytes, 0, 4, Charsets.UTF_8)
        if (header != "CSM1") return null
        val version = readU32LE(bytes, 4)
        if (version != 1) return null
        var offset = 8
        val numEntries = readU32LE(bytes, offset)
        offset += 4
        // A count with the high bit set reads as negative, so this constructor throws and the
        // catch returns null.
        val map = LinkedHashMap<String, CandidateSuggestEntry>(numEntries)
        var i = 0
        while (i < numEntries) {
          // The offset is advanced before the length is read, so the bounds check covers the two
          // length bytes themselves.
          offset += 2
          if (offset > bytes.size) return null
          val keyLen = readU16LE(bytes, offset - 2)
          if (keyLen <= 0 || offset + keyLen > bytes.size) return null
          val key = String(bytes, offset, keyLen, Charsets.UTF_8)
          offset += keyLen
          offset += 2
          if (offset > bytes.size) return null
          val scene = bytes[offset - 2].toInt() and 0xFF
          val symbolCount = bytes[offset - 1].toInt() and 0xFF
          val symbols = ArrayList<String>(symbolCount)
          var j = 0
          while (j < symbolCount) {
            offset += 2
            if (offset > bytes.size) return null
            val symLen = readU16LE(bytes, offset - 2)
            if (symLen <= 0 || offset + symLen > bytes.size) return null
            symbols.add(String(bytes, offset, symLen, Charsets.UTF_8))
            offset += symLen
            j++
          }
          // A duplicate key replaces the earlier entry but keeps its first insertion position.
          map[key] = CandidateSuggestEntry(symbols, scene)
          i++
        }
        // Longest first, so the suffix fallback picks the most specific key that ends the word.
        val associationSuffixKeys = map.keys.sortedByDescending { it.length }
        CandidateSuggestIndex(map, associationSuffixKeys)
      } catch (_: Exception) {
        null
      }
    }

    private fun readU32LE(bytes: ByteArray, offset: Int): Int {
      return (
        (bytes[offset].toInt() and 0xFF) or
          ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
          ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
          ((bytes[offset + 3].toInt() and 0xFF) shl 24)
        )
    }

    private fun readU16LE(bytes: ByteArray, offset: Int): Int {
      return (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
    }
  }

  /**
   * Result is {"ok":true,"lookups":{word:[symbols]}}; words with no symbols are left out, and a
   * repeated word just rewrites the same key.
   */
  fun batchLookupPayload(rawInput: String): JSONObject {
    val parsed = parseBatchPayload(rawInput)
      ?: return JSONObject()
        .put("ok", false)
        .put("error", "invalid_batch_payload")
        .put("lookups", JSONObject())
    val lookups = JSONObject()
    for (word in parsed.words) {
      val symbols = lookupSymbols(word, parsed.association)
      if (!symbols.isNullOrEmpty()) {
        lookups.put(word, JSONArray(symbols))
      }
    }
    return JSONObject()
      .put("ok", true)
      .put("lookups", lookups)
  }

  private data class BatchPayload(
    val words: List<String>,
    val association: Boolean
  )

  private fun parseBatchPayload(rawInput: String): BatchPayload? {
    return try {
      val root = JSONObject(rawInput)
      val wordsJson = root.optJSONArray("words") ?: return null
      val words = ArrayList<String>(wordsJson.length())
      for (i in 0 until wordsJson.length()) {
        val w = wordsJson.optString(i, "").trim()
        if (w.isNotEmpty()) words.add(w)
      }
      // Any scene other than "association", including a missing one, is treated as pinyin.
      val scene = root.optString("scene", "pinyin")
      BatchPayload(words, scene == "association")
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Example, pinyin scene: "非常开心啊" misses, strips "啊" to "非常开心", misses, strips "非常" to "开心" and
   * returns its symbols. An entry whose scene bit is off does not stop the loop; stripping
   * continues. visited plus the no-change break ends the loop.
   */
  fun lookupSymbols(word: String, association: Boolean): List<String>? {
    var candidate = normalizeWord(word)
    if (candidate.isEmpty()) {
      return null
    }
    val visited = HashSet<String>()
    while (candidate.isNotEmpty() && visited.add(candidate)) {
      val entry = entries[candidate]
      if (entry != null) {
        val sceneOk = if (association) entry.allowsAssociation() else entry.allowsPinyin()
        if (sceneOk && entry.symbols.isNotEmpty()) {
          val rawSymbols = entry.symbols
          return if (association) appendAssociationExtras(candidate, rawSymbols) else rawSymbols
        }
      }
      // A bare extras key such as "啊" returns "！" even when the table has no entry for it.
      if (association) {
        val extras = associationExtras[candidate]
        if (!extras.isNullOrEmpty()) {
          return extras
        }
      }
      val stripped = stripOnceForSuggestLookup(candidate)
      if (stripped == candidate) {
        break
      }
      candidate = stripped
    }
    if (association) {
      return lookupAssociationSuffixSymbols(word)
    }
    return null
  }

  /**
   * Works on the unstripped word; keys not shorter than the word are skipped, so "我好开心" can match
   * a key "开心" but never itself.
   */
  private fun lookupAssociationSuffixSymbols(word: String): List<String>? {
    val normalized = normalizeWord(word)
    if (normalized.isEmpty()) {
      return null
    }
    for (suffixKey in associationSuffixKeys) {
      if (normalized.length <= suffixKey.length) {
        continue
      }
      if (!normalized.endsWith(suffixKey) || normalized == suffixKey) {
        continue
      }
      val entry = entries[suffixKey]
      if (entry != null && entry.allowsAssociation() && entry.symbols.isNotEmpty()) {
        return appendAssociationExtras(suffixKey, entry.symbols)
      }
      val extras = associationExtras[suffixKey]
      if (!extras.isNullOrEmpty()) {
        return extras
      }
    }
    return null
  }

  /**
   * Extras come first and duplicates keep their first position: key "啊" with ["。","！"] gives
   * ["！","。"].
   */
  private fun appendAssociationExtras(key: String, symbols: List<String>): List<String> {
    val extras = associationExtras[key] ?: return symbols
    val merged = LinkedHashSet<String>()
    merged.addAll(extras)
    merged.addAll(symbols)
    return merged.toList()
  }

  private fun normalizeWord(raw: String): String {
    return Normalizer.normalize(raw.trim(), Normalizer.Form.NFC)
  }

  /** 去掉一层语气词/程度副词（或「好」前缀）后返回；无可去时原样返回。 */
  private fun stripOnceForSuggestLookup(value: String): String {
    // Particles are tried before prefixes, and the length guard always leaves at least one
    // character.
    for (particle in trailingMoodParticles) {
      if (value.length > particle.length && value.endsWith(particle)) {
        return value.dropLast(particle.length)
      }
    }
    for (prefix in degreePrefixes) {
      if (value.length > prefix.length && value.startsWith(prefix)) {
        return value.drop(prefix.length)
      }
    }
    // Needs three or more characters, so "好吃" stays whole while "好开心" becomes "开心".
    if (value.startsWith("好") && value.length >= 3) {
      return value.drop(1)
    }
    return value
  }
}
