/*
 * Turns a raw pinyin string into ranked input-method candidates. runJson and run both pass the
 * input, limits, dictionary root and recently selected words to the shared pipelineImpl; runJson
 * returns the whole result as a JSON string, and run returns its "candidates" array as typed Row
 * values. Cancellation rests on one atomic counter: beginRequest issues a new generation, and a
 * request started with a positive generation counts as superseded as soon as a later beginRequest
 * runs. A SupersededRequestException, thrown by checkCancellation, is then answered with
 * supersededResult. Several helpers filter or reorder candidate lists, for example by lifting
 * whole-input matches to priority 120, moving recently picked words to the front and trimming
 * partial-coverage rows. Others build simple-pinyin sequences, spelling-correction variants and
 * per-kind query limits, and pipelineRowToJson writes the same keys that run reads back.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry points of the pipeline. The only mutable state here is requestGeneration, which all
 * callers share.
 */
object YanshuoKBCorePipeline {

    /**
     * lastSelectedAt is compared with System.currentTimeMillis() in applyRecentSelectionBoost, so
     * it is read as epoch milliseconds. parseRecentSelectedWordsJson drops entries whose value is
     * zero or negative.
     */
    data class RecentSelection(
        val word: String,
        val pinyin: String,
        val lastSelectedAt: Double
    )

    /**
     * Typed copy of one candidate JSON object, filled by run with defaults for any missing key.
     */
    data class Row(
        val word: String,
        val pinyin: String,
        val freq: Long,
        val matchedInput: String,
        val matchSource: String,
        val priority: Int
    )

    /**
     * Generation counter. Each beginRequest makes every earlier generation stale.
     */
    private val requestGeneration = AtomicLong(0L)

    @JvmStatic
    fun beginRequest(): Long {
        /**
         * The counter starts at 0 and is incremented before it is returned, so issued generations
         * start at 1. The default generation 0 therefore never belongs to a cancellable request.
         */
        return requestGeneration.incrementAndGet()
    }

    @JvmStatic
    fun isCurrentRequest(generation: Long): Boolean {
        // Stays true only until the next beginRequest call, from any thread.
        return requestGeneration.get() == generation
    }

    @JvmStatic
    fun runJson(
        input: String,
        maxResults: Int,
        queryLimit: Int,
        dictRootPath: String,
        recentSelectedWordsJson: String = "[]",
        generation: Long = 0L,
        enableNativeRollback: Boolean = true,
        enableMultiPrimaryMatch: Boolean = false
    ): String {
        // A blank or malformed list yields an empty list rather than an error, so a bad
        // recent-words payload never fails the request.
        val recentSelectedWords = parseRecentSelectedWordsJson(recentSelectedWordsJson)
        // A positive generation lets a newer request cancel this one
        val isSuperseded = if (generation > 0L) {
            { !isCurrentRequest(generation) }
        } else {
            { false }
        }
        // Only supersession is caught here. Any other exception from the run reaches the caller of
        // runJson.
        return try {
            val result = pipelineImpl.run(
                input,
                maxResults,
                queryLimit,
                File(dictRootPath),
                recentSelectedWords,
                isSuperseded,
                enableNativeRollback,
                enableMultiPrimaryMatch
            )
            result.toString()
        } catch (e: SupersededRequestException) {
            supersededResult().toString()
        }
    }

    /**
     * Synchronous typed variant. Its cancellation check is fixed to false, so a newer request can
     * never interrupt it. A null queryLimit becomes 0, which serviceQueryLimit treats as "no
     * explicit limit".
     */
    fun run(
        input: String,
        dictRoot: File,
        maxResults: Int = 20,
        queryLimit: Int? = null,
        recentSelectedWords: List<RecentSelection> = emptyList(),
        enableNativeRollback: Boolean = true,
        enableMultiPrimaryMatch: Boolean = false
    ): List<Row> {
        val result = pipelineImpl.run(
            input,
            maxResults,
            queryLimit ?: 0,
            dictRoot,
            recentSelectedWords,
            { false },
            enableNativeRollback,
            enableMultiPrimaryMatch
        )
        // A result without a candidates array maps to an empty list.
        val arr = result.optJSONArray("candidates") ?: return emptyList()
        val out = ArrayList<Row>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, so the output can be shorter than the array.
            val obj = arr.optJSONObject(i) ?: continue
            // freq falls back to a "frequency" key and then to 0.
            out.add(
                Row(
                    word = obj.optString("word", ""),
                    pinyin = obj.optString("pinyin", ""),
                    freq = obj.optLong("freq", obj.optLong("frequency", 0L)),
                    matchedInput = obj.optString("matchedInput", ""),
                    matchSource = obj.optString("matchSource", ""),
                    priority = obj.optInt("priority", 0)
                )
            )
        }
        return out
    }

    @JvmStatic
    fun parseRecentSelectedWordsJson(raw: String): List<RecentSelection> {
        // Blank input is handled before parsing, so it never reaches the catch block.
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            // Only the last 200 entries are kept
            val out = ArrayList<RecentSelection>(minInt(arr.length(), 200))
            // Keeps at most the last 200 entries in their original order. For example, with 250
            // entries, i starts at 50 and entries 50 to 249 are read.
            var i = maxInt(0, arr.length() - 200)
            while (i < arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val word = obj.optString("word", "").trim()
                    if (word.isNotEmpty()) {
                        // Stored pinyin is normalized so it can be compared with normalized input
                        // and matchedInput later.
                        val pinyin = normalizeInput(obj.optString("pinyin", ""))
                        // A missing or JSON-null time becomes 0.0, which the check below rejects.
                        val selectedAt = if (obj.has("lastSelectedAt") && !obj.isNull("lastSelectedAt")) {
                            obj.optDouble("lastSelectedAt", 0.0)
                        } else {
                            0.0
                        }
                        // The negated comparison also lets NaN through; applyRecentSelectionBoost
                        // later discards NaN and infinite times.
                        if (!(selectedAt <= 0.0)) {
                            out.add(
                                RecentSelection(
                                    word = word,
                                    pinyin = pinyin,
                                    lastSelectedAt = selectedAt
                                )
                            )
                        }
                    }
                }
                i += 1
            }
            out
        } catch (error: Exception) {
            emptyList()
        }
    }
}

private const val CORRECTION_CANDIDATE_PRIORITY = 102
private const val CORRECTION_TRIGGER_COVERAGE_COUNT = 5
private const val CORRECTION_MAX_CANDIDATE_COUNT = 2
private const val MATCH_SOURCE_SUPPLEMENTAL_SUFFIX = "supplemental_suffix"
/**
 * 72 hours in seconds (259200). Selections older than this are ignored by the recent boost.
 */
private const val RECENT_SELECTION_TTL_SECONDS = 60.0 * 60.0 * 72.0
/**
 * Cap on how many rows one applyRecentSelectionBoost call may move to the front.
 */
private const val RECENT_SELECTION_MAX_MOVERS = 5

/**
 * Priority a rollback fallback row receives when no full-pinyin segment is missing;
 * rollbackFallbackPriority steps down from it.
 */
private const val MIXED_PINYIN_INITIAL_PRIORITY = 105
/** 补位每缺一段全拼时的降档步长。 */
private const val MIXED_PINYIN_FALLBACK_STEP = 5

private const val ROLLBACK_FALLBACK_MAX_MULTI_WORDS_PER_PINYIN = 20

private const val ROLLBACK_FALLBACK_SINGLE_CHAR_QUERY_LIMIT = 500

/**
 * Two-letter initials. isBorrowedPrefixCompatible treats them like single-letter initials and
 * matches them by prefix.
 */
internal val MULTI_CHAR_INITIALS = arrayOf("zh", "ch", "sh")
internal val SINGLE_CHAR_INITIALS = arrayOf(
  "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"
)
internal val FUZZY_INITIAL_CHARS = arrayOf("l", "n", "z", "c", "s")

/**
 * One instance shared by run and runJson, and so by every request.
 */
internal val pipelineImpl = KBCorePipelineImpl()

internal fun serviceQueryLimit(
  queryLimit: Int,
  kind: ServiceQueryKind,
  simpleLength: Int = 0
): Int {
  // A positive caller limit always wins; only zero or negative values fall through to the per-kind
  // defaults.
  if (queryLimit > 0) return queryLimit
  return when (kind) {
    ServiceQueryKind.PrimaryPureSimple -> 100
    // 简拼部分只有 1～2 个字母时放宽查询行数
    ServiceQueryKind.PrimaryMixedMultiSegment ->
      if (simpleLength in 1..2) 600
      else 200
    // Always evaluates to 600.
    ServiceQueryKind.PrimarySingleFullSyllable -> minInt(800, 600)
  }
}

/** 当前补位在全拼维度尚差几段，转译为内部候补降档量 */
internal fun rollbackFallbackPriority(totalSegmentCount: Int, prefixSegmentCount: Int): Int {
  // Example: 4 segments with 2 covered gives n = 2 and 105 - 5 * 2 = 95. A prefix that covers all
  // segments gives 105, and 21 or more missing segments bottom out at 0.
  val n = kotlin.math.max(0, totalSegmentCount - prefixSegmentCount)
  return if (n <= 0) MIXED_PINYIN_INITIAL_PRIORITY else
    kotlin.math.max(0, MIXED_PINYIN_INITIAL_PRIORITY - MIXED_PINYIN_FALLBACK_STEP * n)
}

/**
 * Throws rather than returning a flag, so the run unwinds to the catch in runJson.
 */
internal fun checkCancellation(shouldCancel: () -> Boolean) {
  if (shouldCancel()) throw SupersededRequestException
}

/** 请求被新请求取代时返回的结果，上层据 superseded 标记丢弃。 */
internal fun supersededResult(): JSONObject = JSONObject()
  .put("ok", false)
  .put("native", true)
  .put("error", "superseded")
  .put("superseded", true)
  .put("candidates", JSONArray())

/** 是固定排序素材、不应按整串匹配再抬优先级的源。 */
private fun shouldKeepFixedSortPriority(matchSource: String): Boolean =
  matchSource.startsWith("rime_") ||
    matchSource == "rollback_fallback" ||
    matchSource == "prefix_borrowed" ||
    matchSource == "pinyin_correction" ||
    matchSource == "spatial_secondary" ||
    matchSource == "strip_jianpin_full" ||
    matchSource == "strip_then_jianpin" ||
    isSupplementalMatchSource(matchSource)

/**
 * 将 matchedInput 等于**整条用户输入**（归一化后与 [input] 相同）的候补，
 * 优先级提到 120（仅限 wordLength&gt;0 的行；固定排序来源除外）。
 */
internal fun applyFullMatchedInputPrimaryPriority(
  rows: MutableList<PipelineRow>,
  input: String
) {
  val n = normalizeInput(input)
  // An input that normalizes to empty leaves every row untouched.
  if (n.isEmpty()) return
  for (i in rows.indices) {
    val r = rows[i]
    // 固定排序来源不参与抬升
    if (shouldKeepFixedSortPriority(r.matchSource)) continue
    // Rows are replaced in place, so only priority changes and list order stays the same. Rows
    // already at 120 are not copied again.
    if (normalizeInput(r.matchedInput) == n && r.wordLength > 0 && r.priority != 120) {
      rows[i] = r.copy(priority = 120)
    }
  }
}

/**
 * Counts Unicode code points, so a character stored as a surrogate pair counts once.
 */
private fun graphemeCount(s: String): Int = s.codePointCount(0, s.length)

/**
 * Greedy longest-match cut with no backtracking: at each position it tries tokens of 6 characters
 * down to 1 and takes the first one found in syllableSet. If the set contains "xian", input "xian"
 * becomes ["xian"], never ["xi", "an"]. Any position where no token matches makes the whole result
 * empty, so a non-empty result always covers the full input.
 */
private fun cutPinyinGreedy(raw: String, syllableSet: Set<String>): List<String> {
  val s = normalizeInput(raw)
  if (s.isEmpty() || syllableSet.isEmpty()) return emptyList()
  val out = mutableListOf<String>()
  var i = 0
  while (i < s.length) {
    var matched = false
    var maxLen = minOf(6, s.length - i)
    while (maxLen > 0) {
      val token = s.substring(i, i + maxLen)
      if (syllableSet.contains(token)) {
        out.add(token)
        i += token.length
        matched = true
        break
      }
      maxLen -= 1
    }
    if (!matched) return emptyList() // 不含“单字符兜底”，漏切直接判失败
  }
  return out
}

private fun isMultiSyllableIntentForRecentBoost(inputNorm: String, syllableSet: Set<String>): Boolean {
  // Inputs shorter than 3 letters never count as multi-syllable intent.
  if (inputNorm.length < 3) return false
  val cut = cutPinyinGreedy(inputNorm, syllableSet)
  if (cut.size >= 2) return true
  if (cut.size == 1 && inputNorm.length > cut[0].length) return true
  if (cut.isEmpty()) return true // 切不开：按多音节意图兜底
  return false
}

/**
 * True only for an input of 3 or more letters that is itself one syllable of the set, such as
 * "zhuang" when that syllable is present.
 */
private fun isExactSingleSyllableInput(inputNorm: String, syllableSet: Set<String>): Boolean {
  if (inputNorm.length < 3) return false
  val cut = cutPinyinGreedy(inputNorm, syllableSet)
  return cut.size == 1 && cut[0] == inputNorm
}

/**
 * Multi-character words match on the word alone. A single character must also match on reading,
 * taken from matchedInput or else from the first comma-separated entry of the row's pinyin.
 */
private fun recentWordMatchesCandidate(row: PipelineRow, entry: YanshuoKBCorePipeline.RecentSelection): Boolean {
  if (row.word != entry.word) return false
  if (graphemeCount(entry.word) > 1) return true
  val rawPinyin = normalizeInput(entry.pinyin)
  val candidatePinyin = when {
    row.matchedInput.isNotEmpty() -> normalizeInput(row.matchedInput)
    else -> normalizeInput(row.pinyin.split(",").firstOrNull()?.trim().orEmpty().ifEmpty { row.pinyin })
  }
  return rawPinyin == candidatePinyin
}

private fun recentSelectionConsumesFullInput(
  row: PipelineRow,
  entry: YanshuoKBCorePipeline.RecentSelection,
  inputNorm: String,
  inputLen: Int,
  syllableSet: Set<String>
): Boolean {
  // An empty input passes the gate unconditionally.
  if (inputLen <= 0) return true
  val rowMi = normalizeInput(row.matchedInput)
  // Passes when the row's own matchedInput starts the input and is at least as long, which means
  // it spans the whole input.
  if (rowMi.isNotEmpty() && inputNorm.startsWith(rowMi) && rowMi.length >= inputLen) return true

  val word = entry.word
  if (word.isEmpty()) return false
  val len = graphemeCount(word)
  var py = normalizeInput(entry.pinyin)
  // When the stored pinyin has fewer letters than the word has characters, as with initials, the
  // row's first reading is used instead if it is long enough. For example, a two-character word
  // stored as "c" with row pinyin "chunqiu" switches to "chunqiu".
  if (len > 1 && py.isNotEmpty() && py.length < len && row.pinyin.isNotEmpty()) {
    val cand = normalizeInput(row.pinyin.split(Regex("[,\\s]"), limit = 2).firstOrNull().orEmpty())
    if (cand.length >= len) py = cand
  }
  if (py.isEmpty()) return false
  return if (len > 1) {
    // 多字词置顶门槛：必须“精确消费整串输入”，不能只覆盖前缀。
    // 例：chunqiu + 春秋 ✅；chunqius + 春秋 ❌（有尾巴未匹配）。
    if (inputLen != len) return false
    if (py.length == len && py == inputNorm) return true
    val syllables = cutPinyinGreedy(py, syllableSet)
    if (syllables.size < len) return false
    syllables.take(len).joinToString(separator = "") { it.take(1) } == inputNorm
  } else {
    // A single character passes only for a one-letter input equal to the first letter of its first
    // syllable.
    if (inputLen != 1) return false
    val syl = cutPinyinGreedy(py, syllableSet).firstOrNull().orEmpty()
    kotlin.run { syl.isNotEmpty() && syl[0] == inputNorm[0] }
  }
}

internal fun applyRecentSelectionBoost(
  rows: MutableList<PipelineRow>,
  recentSelectedWords: List<YanshuoKBCorePipeline.RecentSelection>,
  input: String,
  syllableSet: Set<String>
): Boolean {
  // Returns false only when the syllable set is empty while both lists have entries. Every other
  // path, including "nothing moved", returns true.
  if (rows.isEmpty() || recentSelectedWords.isEmpty()) return true
  // 音节表为空时无法切分输入，直接返回 false，不做最近选词置顶。
  if (syllableSet.isEmpty()) return false
  val input = normalizeInput(input)
  // An input that is exactly one syllable of 3 or more letters is never reordered.
  if (isExactSingleSyllableInput(input, syllableSet)) return true
  val multiSyl = isMultiSyllableIntentForRecentBoost(input, syllableSet)
  val inputLen = input.length
  // Ages are computed in milliseconds and then converted to seconds. For example, a selection made
  // 80 hours ago is 288000 seconds old, which exceeds the 259200 limit, so it is skipped.
  val now = System.currentTimeMillis()

  // Multi-character selections are keyed by word alone. A later duplicate in the list overwrites
  // an earlier one, whatever their times.
  val recentMultiByWord: Map<String, YanshuoKBCorePipeline.RecentSelection> = buildMap {
    for (entry in recentSelectedWords) {
      if (entry.word.isEmpty() || entry.lastSelectedAt.isInfinite() || entry.lastSelectedAt.isNaN()) continue
      if (entry.lastSelectedAt <= 0) continue
      val ageSeconds = maxOf(0.0, (now - entry.lastSelectedAt) / 1000.0)
      if (ageSeconds > RECENT_SELECTION_TTL_SECONDS) continue
      if (graphemeCount(entry.word) > 1) put(entry.word, entry)
    }
  }
  // Single characters are keyed by word plus NUL plus pinyin, so the same character under two
  // readings is tracked separately. Entries with empty pinyin are left out.
  val recentPairByKey: Map<String, YanshuoKBCorePipeline.RecentSelection> = buildMap {
    for (entry in recentSelectedWords) {
      if (entry.word.isEmpty() || entry.lastSelectedAt.isInfinite() || entry.lastSelectedAt.isNaN()) continue
      if (entry.lastSelectedAt <= 0) continue
      val ageSeconds = maxOf(0.0, (now - entry.lastSelectedAt) / 1000.0)
      if (ageSeconds > RECENT_SELECTION_TTL_SECONDS) continue
      if (graphemeCount(entry.word) > 1) continue
      val py = normalizeInput(entry.pinyin)
      if (py.isNotEmpty()) put("${entry.word}\u0000$py", entry)
    }
  }
  if (recentMultiByWord.isEmpty() && recentPairByKey.isEmpty()) return true

  val matches = ArrayList<Pair<PipelineRow, YanshuoKBCorePipeline.RecentSelection>>()
  val seenWords = HashSet<String>()
  for (row in rows) {
    // Scans rows in their current order and stops after RECENT_SELECTION_MAX_MOVERS matches.
    if (matches.size >= RECENT_SELECTION_MAX_MOVERS) break
    if (row.word.isEmpty()) continue
    val len = graphemeCount(row.word)
    // Builds the same key as wordKey below, so repeated rows for one word, or one word and
    // reading, are moved only once.
    if (seenWords.contains(if (len > 1) row.word else row.word + "\u0000" + normalizeInput(row.matchedInput.ifEmpty { row.pinyin.split(Regex("[,\\s]+")).firstOrNull().orEmpty() }))) continue

    val isMultiWord = len > 1
    // 单字候选在“已识别为多音节意图”的输入里不参与最近选词置顶。
    if (!isMultiWord && multiSyl) continue

    val hit = if (isMultiWord) {
      recentMultiByWord[row.word]
    } else {
      // The reading comes from matchedInput, or else from the first comma- or space-separated
      // token of pinyin; this mirrors how recentPairByKey is keyed.
      val py = normalizeInput(row.matchedInput.ifEmpty { row.pinyin.split(Regex("[,\\s]+")).firstOrNull().orEmpty() })
      if (py.isEmpty()) null else recentPairByKey["${row.word}\u0000$py"]
    }
    if (hit == null) continue

    // 门禁：最近选词置顶必须“整串上屏”——
    // 即该候选自身 matchedInput 或最近词条记录，至少有一个能覆盖并消费用户当前输入。
    if (inputLen > 0 && !recentSelectionConsumesFullInput(row, hit, input, inputLen, syllableSet)) continue

    matches.add(row to hit)
    val wordKey = if (isMultiWord) row.word else row.word + "\u0000" + normalizeInput(row.matchedInput.ifEmpty { row.pinyin.split(Regex("[,\\s]+")).firstOrNull().orEmpty() })
    seenWords.add(wordKey)
  }
  if (matches.isEmpty()) return true
  if (matches.size > 1) {
    // 最近选择优先：时间更新者置顶。
    matches.sortWith { left, right -> compareValues(right.second.lastSelectedAt, left.second.lastSelectedAt) }
  }

  val movedRows = matches.map { it.first }
  val moved = movedRows.toHashSet()
  // Removes every row equal to a moved row, so exact duplicates of a mover also leave their old
  // positions.
  rows.removeAll { it in moved }

  if (movedRows.size == 1) {
    // 单选词时维持“最近选词排首位”，但不改变其他候选的原始相对顺序。
    rows.add(0, movedRows[0])
    return true
  }

  // Example: movers A, B, C (newest first) and remaining rows X, Y, Z become A, X, B, C, Y, Z.
  val reordered = ArrayList<PipelineRow>(rows.size + movedRows.size)
  // 最新的最近选词置顶，其后保留原首项，再接其余最近选词与剩余候选。
  reordered.add(movedRows[0])
  if (rows.isNotEmpty()) reordered.add(rows[0])
  if (movedRows.size > 1) reordered.addAll(movedRows.drop(1))
  if (rows.size > 1) reordered.addAll(rows.drop(1))
  rows.clear()
  rows.addAll(reordered)
  return true
}

/** 输入法候选结果为空时的返回值。 */
fun emptyResult(input: String, dictRoot: File): JSONObject {
  // Carries only ok and an empty candidates array, unlike supersededResult; run reads it as an
  // empty list.
  return JSONObject()
    .put("ok", true)
    .put("candidates", JSONArray())
}

/** 取每段首字母拼成简拼序列，并记录全拼段的位置与内容。 */
internal fun buildSimpleSeq(segments: List<String>): SimpleSeqBuilt {
  val fullByIndex = LinkedHashMap<Int, String>()
  val fullIndices = mutableListOf<Int>()
  val fullParts = mutableListOf<String>()
  val sb = StringBuilder()
  // index counts only non-empty segments, so the keys of fullByIndex are positions in the simple
  // sequence. For example, ["zhong", "g", "", "ren"] gives "zgr" and the map {0: zhong, 2: ren}.
  var index = 0
  for (seg in segments) {
    val s = seg.trim()
    if (s.isEmpty()) continue
    if (isFullPinyinSegment(s)) {
      fullByIndex[index] = s
      fullIndices.add(index)
      fullParts.add(s)
    }
    // Every segment contributes exactly one letter; "zh" contributes only "z".
    sb.append(s.substring(0, 1))
    index++
  }
  return SimpleSeqBuilt(sb.toString(), fullByIndex, fullIndices, fullParts)
}

internal fun isBorrowedPrefixCompatible(pinyinParts: List<String>, segments: List<String>, wordLength: Int): Boolean {
  // Only the first wordLength positions are compared; extra segments or readings are ignored.
  if (pinyinParts.size < wordLength || segments.size < wordLength) return false
  for (i in 0 until wordLength) {
    val seg = segments[i].lowercase()
    val part = pinyinParts[i].lowercase()
    if (seg.isEmpty() || part.isEmpty()) return false
    // Comparison ignores case. For example, segments ["zh", "guo"] accept readings ["zhong",
    // "guo"], but a longer segment such as "zhon" must equal its reading exactly.
    if (seg.length == 1 || MULTI_CHAR_INITIALS.contains(seg)) {
      // 声母段只需读音以其开头
      if (!part.startsWith(seg)) return false
    } else if (part != seg) {
      return false
    }
  }
  return true
}

/** 末段为单字母声母时，读音越短越紧（返回负长度）；否则 0；参数不足时为 Int.MIN_VALUE。 */
internal fun prefixBorrowLastSyllableTightness(pinyinParts: List<String>, segments: List<String>, wordLength: Int): Int {
  // Int.MIN_VALUE ranks a row with too few parts below every real score.
  if (wordLength <= 0 || pinyinParts.size < wordLength || segments.size < wordLength) return Int.MIN_VALUE
  val i = wordLength - 1
  val seg = segments[i].lowercase()
  val part = pinyinParts[i].lowercase()
  // Example: segment "x" with reading "xi" scores -2, and with "xiang" scores -5, so the shorter
  // reading ranks higher.
  if (seg.length == 1 && !MULTI_CHAR_INITIALS.contains(seg) && part.startsWith(seg)) {
    return -part.length
  }
  return 0
}

/** 平翘舌、n/l 与前后鼻音互换后仍在音节表里的纠错变体。 */
internal fun correctionVariants(segment: String, syllableSet: Set<String>): List<String> {
  // Each variant is added at most once, never equals the original, and must be in syllableSet. The
  // initial swap and the final swap are applied separately, never together. For example, "zan" can
  // yield "zhan" and "zang", but not "zhang".
  val s = segment.lowercase()
  val out = mutableListOf<String>()
  fun add(variant: String) {
    if (variant != s && syllableSet.contains(variant) && !out.contains(variant)) out.add(variant)
  }
  if (s.startsWith("zh")) {
    add("z" + s.drop(2))
  } else if (s.startsWith("z")) {
    add("zh" + s.drop(1))
  }
  if (s.startsWith("ch")) {
    add("c" + s.drop(2))
  } else if (s.startsWith("c")) {
    add("ch" + s.drop(1))
  }
  if (s.startsWith("sh")) {
    add("s" + s.drop(2))
  } else if (s.startsWith("s")) {
    add("sh" + s.drop(1))
  }
  if (s.startsWith("n")) {
    add("l" + s.drop(1))
  } else if (s.startsWith("l")) {
    add("n" + s.drop(1))
  }
  for ((from, to) in listOf(
    "ang" to "an", "an" to "ang",
    "eng" to "en", "en" to "eng",
    "ing" to "in", "in" to "ing"
  )) {
    if (s.endsWith(from)) add(s.dropLast(from.length) + to)
  }
  return out
}

/**
 * Three spellings count as supplemental sources.
 */
internal fun isSupplementalMatchSource(matchSource: String): Boolean =
  matchSource == MATCH_SOURCE_SUPPLEMENTAL_SUFFIX ||
    matchSource == "supplementalSuffix" ||
    matchSource == "supplemental_whole"

/** 补充候选的字数超出已输入段数（且至少 3 字），且不在主意图字数内。 */
private fun isSupplementalBeyondTypedSegments(
  row: PipelineRow,
  segments: List<String>,
  primaryIntentCounts: Set<Int> = emptySet()
): Boolean {
  // Example: with 2 typed segments, a 3-character supplemental word is rejected unless 3 is in
  // primaryIntentCounts. A 2-character word with 1 segment is kept, because fewer than 3
  // characters never count.
  if (!isSupplementalMatchSource(row.matchSource)) return false
  if (segments.isEmpty()) return false
  val count = graphemeCount(row.word)
  if (primaryIntentCounts.isNotEmpty() && primaryIntentCounts.contains(count)) return false
  if (count <= segments.size) return false
  return count >= 3
}

/** 补充候选声称完整匹配整条输入，但其读音比输入更长。 */
private fun isSupplementalOverlongFullInputClaim(
  row: PipelineRow,
  input: String,
  segments: List<String>
): Boolean {
  // Whitespace is removed before comparing. Example: input "xian", matchedInput "xian" and pinyin
  // "xiang" form an overlong claim, as long as the word has no more characters than there are
  // segments.
  if (!isSupplementalMatchSource(row.matchSource)) return false
  val inputKey = input.lowercase().replace(Regex("\\s+"), "")
  if (inputKey.isEmpty()) return false
  if (row.matchedInput.lowercase().replace(Regex("\\s+"), "") != inputKey) return false
  val count = graphemeCount(row.word)
  if (segments.isNotEmpty() && count > segments.size) return false
  val pinyinKey = row.pinyin.lowercase().replace(Regex("\\s+"), "")
  if (pinyinKey.length <= inputKey.length) return false
  return pinyinKey.startsWith(inputKey)
}

/**
 * 完整覆盖输入的候选数达到 [triggerBelow] 时，收紧只覆盖部分输入的候选；
 * 多字部分覆盖候选至多保留 [maxPartial] 条。
 */
internal fun filterPartialCoverageCandidates(
  rows: List<PipelineRow>,
  input: String,
  segments: List<String>,
  primaryIntentCounts: Set<Int> = emptySet(),
  triggerBelow: Int,
  maxPartial: Int
): List<PipelineRow> {
  // Full coverage is judged by matchedInput length alone. prefix_borrowed rows are left out of
  // this count, but the filter below still keeps them when their length matches.
  val fullCoverageCount = rows.count {
    it.matchSource != "prefix_borrowed" &&
      it.matchedInput.length == input.length &&
      !isSupplementalBeyondTypedSegments(it, segments, primaryIntentCounts) &&
      !isSupplementalOverlongFullInputClaim(it, input, segments)
  }
  // All proper segment-boundary prefixes. For example, ["ni", "hao", "ma"] gives {"nihao", "ni"}.
  val segmentPrefixes: Set<String> = if (segments.size >= 2) {
    (segments.size - 1 downTo 1).map { segments.take(it).joinToString("") }.toSet()
  } else {
    emptySet()
  }
  var partialCount = 0
  // Keeps the original order. The partial-row quota is used up in list order, so the earliest
  // multi-character partial rows are the ones kept.
  return rows.filter { row ->
    when {
      isSupplementalBeyondTypedSegments(row, segments, primaryIntentCounts) ||
        isSupplementalOverlongFullInputClaim(row, input, segments) -> false
      row.matchedInput.length == input.length -> true
      // Once the full-coverage count reaches triggerBelow, rollback rows survive only at segment
      // boundaries. With a single segment, they survive only if they are at most one letter short.
      row.matchSource == "rollback_fallback" ->
        if (fullCoverageCount >= triggerBelow) {
          if (segmentPrefixes.isNotEmpty()) {
            segmentPrefixes.contains(row.matchedInput)
          } else {
            row.matchedInput.length >= input.length - 1
          }
        } else {
          true
        }
      graphemeCount(row.word) > 1 ->
        if (fullCoverageCount >= triggerBelow || partialCount >= maxPartial) {
          false
        } else {
          partialCount++
          true
        }
      else -> true
    }
  }
}

/**
 * Any segment of 2 or more letters counts as full pinyin except the bare initials zh, ch and sh,
 * so "an" counts but "zh" does not.
 */
internal fun isFullPinyinSegment(segment: String): Boolean {
  if (segment.length <= 1) return false
  return segment != "zh" && segment != "ch" && segment != "sh"
}

/**
 * True only when the input was not split at all and is longer than one letter.
 */
private fun isSingleFullSyllableInput(input: String, segments: List<String>): Boolean =
  segments.size == 1 && segments[0] == input && isFullPinyinSegment(segments[0])

/**
 * Requires lowercase a–z only, at least 2 letters, an input that is not one full syllable, and an
 * input that differs from its simple key. When full segments are present, the input must also be
 * at most 6 letters. Examples: "nihao" with simple key "nh" qualifies, "zhongguoren" is too long,
 * and "bjd" already equals its simple key.
 */
internal fun shouldQueryWholeInputAsSimplePinyin(
  normalizedInput: String,
  segments: List<String>,
  simpleKey: String,
  fullMap: Map<Int, String>
): Boolean {
  if (normalizedInput.length < 2) return false
  for (c in normalizedInput) {
    if (c !in 'a'..'z') return false
  }
  if (segments.isEmpty()) return false
  if (isSingleFullSyllableInput(normalizedInput, segments)) return false
  if (simpleKey == normalizedInput) return false
  if (fullMap.isNotEmpty()) return normalizedInput.length <= 6
  return true
}

/** 含全拼段时按单字母逐个拆分整条输入，否则沿用原分段。 */
internal fun wholeInputSimpleEvalSegments(
  input: String,
  originalSegments: List<String>,
  fullMap: Map<Int, String>
): List<String> {
  // For example, "nihao" becomes n, i, h, a, o.
  if (fullMap.isEmpty()) return originalSegments
  return input.map { it.toString() }
}

/**
 * Returns true if some alternative differs from the original split, rejoins to exactly the input
 * and contains only full segments. Otherwise, inputs longer than 6 letters with fewer than 3
 * primary full matches still qualify. Example: "xian" split as ["xian"] with the alternative
 * ["xi", "an"] returns true.
 */
internal fun shouldQueryAlternativeSegmentations(
  input: String,
  primaryFullMatches: Int,
  alternatives: List<List<String>>,
  originalSegments: List<String>
): Boolean {
  if (input.length < 3) return false
  if (alternatives.isEmpty()) return false
  val original = originalSegments.joinToString("|")
  for (alt in alternatives) {
    if (alt.isEmpty()) continue
    if (alt.joinToString("|") == original) continue
    if (alt.joinToString("") != input) continue
    if (alt.all { isFullPinyinSegment(it) }) return true
  }
  return input.length > 6 && primaryFullMatches < 3
}

/**
 * Looks up the literal input string, so a lowercase normalized input is expected. Added rows use
 * the whole input as matchedInput at priority 105, and the caller's seenWord set is updated, so
 * later additions of the same word are skipped.
 */
internal fun appendAmbiguousSingleSyllableOverrides(
  input: String,
  seenWord: MutableSet<String>,
  enriched: MutableList<PipelineRow>
) {
  val items = ambiguousOverrides(input) ?: return
  for (item in items) {
    if (seenWord.contains(item.word)) continue
    seenWord.add(item.word)
    enriched.add(
      PipelineRow(item.word, item.pinyin, item.freq, input, "ambiguous_single_syllable_override", 105)
    )
  }
}

/** 可被拆成两个音节的输入所对应的固定多字候选。 */
private fun ambiguousOverrides(input: String): List<AmbiguousOverrideItem>? = when (input) {
  "xiange" -> listOf(
    AmbiguousOverrideItem("\u732e\u6b4c", "xian ge", 2000000L),
    AmbiguousOverrideItem("\u5148", "xian", 1662684L)
  )
  "die" -> listOf(
    AmbiguousOverrideItem("\u4f4e\u989d", "di e", 1111L),
    AmbiguousOverrideItem("\u5e1d\u4fc4", "di e", 770L),
    AmbiguousOverrideItem("\u654c\u86fe", "di e", 2L)
  )
  "jie" -> listOf(
    AmbiguousOverrideItem("\u9965\u997f", "ji e", 63670L),
    AmbiguousOverrideItem("\u6781\u6076", "ji e", 1525L)
  )
  "jue" -> listOf(
    AmbiguousOverrideItem("\u5de8\u989d", "ju e", 80420L),
    AmbiguousOverrideItem("\u5de8\u9cc4", "ju e", 77777L),
    AmbiguousOverrideItem("\u6cae\u904f", "ju e", 1L)
  )
  "kua" -> listOf(
    AmbiguousOverrideItem("\u82e6\u554a", "ku a", 8545L),
    AmbiguousOverrideItem("\u54ed\u554a", "ku a", 7455L)
  )
  "qia" -> listOf(AmbiguousOverrideItem("\u8d77\u554a", "qi a", 1111L))
  "qie" -> listOf(AmbiguousOverrideItem("\u4f01\u9e45", "qi e", 40850L))
  "que" -> listOf(AmbiguousOverrideItem("\u53bb\u6076", "qu e", 2510L))
  "rua" -> listOf(AmbiguousOverrideItem("\u5165\u554a", "ru a", 3333L))
  "tie" -> listOf(
    AmbiguousOverrideItem("\u63d0\u989d", "ti e", 9999L),
    AmbiguousOverrideItem("\u9898\u989d", "ti e", 1L)
  )
  "yue" -> listOf(AmbiguousOverrideItem("\u4f59\u989d", "yu e", 163585L))
  "chua" -> listOf(
    AmbiguousOverrideItem("\u51fa\u554a", "chu a", 5555L),
    AmbiguousOverrideItem("\u5904\u554a", "chu a", 1111L)
  )
  "xian" -> listOf(AmbiguousOverrideItem("\u897f\u5b89", "xi an", 1500000L))
  "zhua" -> listOf(
    AmbiguousOverrideItem("\u4e3b\u554a", "zhu a", 17480L),
    AmbiguousOverrideItem("\u795d\u963f", "zhu a", 7L)
  )
  "nakeneng" -> listOf(AmbiguousOverrideItem("\u90a3\u53ef\u80fd", "na ke neng", 2000000L))
  else -> null
}

/**
 * Writes the keys that run reads back. borrowedFrom appears only when it is present, run does not
 * read it, and wordLength is not written.
 */
internal fun pipelineRowToJson(row: PipelineRow): JSONObject {
  val obj = JSONObject()
    .put("word", row.word)
    .put("pinyin", row.pinyin)
    .put("freq", row.freq)
    .put("matchedInput", row.matchedInput)
    .put("matchSource", row.matchSource)
    .put("priority", row.priority)
  val borrowedFrom = row.borrowedFrom
  if (borrowedFrom != null) {
    obj.put(
      "borrowedFrom",
      JSONObject()
        .put("word", borrowedFrom.word)
        .put("pinyin", borrowedFrom.pinyin)
        .put("freq", borrowedFrom.freq)
    )
  }
  return obj
}

/**
 * On a tie, returns b.
 */
internal fun maxInt(a: Int, b: Int): Int = if (a > b) a else b

internal fun minInt(a: Int, b: Int): Int = if (a < b) a else b
