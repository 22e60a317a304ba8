package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.util.Locale
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields; every call shares state only through the parameters and locals threaded through
 * run.
 */
class KBCorePipelineImpl {
    /**
     * Returns a JSONObject with ok, nativeRecentBoostApplied, candidates and perf on success, or
     * emptyResult plus perf when input, segments, simple pinyin or collected rows come out empty.
     * shouldCancel is polled through checkCancellation between stages and every 32 rows inside
     * loops, and it is also handed to QuerySession.
     */
    fun run(
        inputRaw: String,
        maxResults: Int,
        queryLimit: Int,
        dictRoot: File,
        recentSelectedWords: List<YanshuoKBCorePipeline.RecentSelection> = emptyList(),
        shouldCancel: () -> Boolean = { false },
        enableNativeRollback: Boolean = true,
        enableMultiPrimaryMatch: Boolean = false,
    ): JSONObject {
        checkCancellation(shouldCancel)
        val perf = JSONObject()
        var lastTime = System.nanoTime()
        // Records the milliseconds since the previous mark (or since the start) under key and
        // resets the clock, so each perf entry measures only the stage just finished;
        // normalizeInput time lands in resolveSegmentsMs.
        fun mark(key: String) {
            val now = System.nanoTime()
            perf.put(key, (now - lastTime) / 1_000_000.0)
            lastTime = now
        }
        // Every later stage uses this normalized form, including the full-coverage checks that
        // compare matchedInput length against input.length.
        var input = normalizeInput(inputRaw)
        if (input.isEmpty()) {
            return finish(perf, emptyResult(input, dictRoot))
        }

        // An empty list here means KBCore or the syllable table is unavailable, or the splitter
        // produced nothing, and run returns an empty result.
        val segments = resolveSegments(input, dictRoot)
        checkCancellation(shouldCancel)
        mark("resolveSegmentsMs")
        if (segments.isEmpty()) {
            return finish(perf, emptyResult(input, dictRoot))
        }
        // One session is shared by all query stages below, carrying dictRoot and the cancel
        // callback.
        val querySession = QuerySession(dictRoot, shouldCancel)

        // simple, fullMap, fullIndexes and fullSegments from this sequence feed both the primary
        // query and appendRows evaluation for the primary plan.
        val seq = buildSimpleSeq(segments)
        val simplePinyin = seq.simple
        val fullMap = seq.fullMap
        val fullIndexes = seq.fullIndexes
        val fullSegments = seq.fullSegments
        mark("buildSimpleSeqMs")
        if (simplePinyin.isEmpty()) {
            return finish(perf, emptyResult(input, dictRoot))
        }

        // 单闭音节
        val isSingleFull = segments.size == 1 && fullMap.size == 1 && segments[0].length > 1
        val isShort = simplePinyin.length <= 2
        // Borrowing is enabled only for a single full syllable whose simple form is longer than 2
        // characters.
        val enableBorrow = isSingleFull && !isShort
        // Branch order matters: a single full syllable is tested first, multi-segment input with
        // any full syllable uses the mixed kind (which also receives the simple length), a single
        // segment with full syllables reuses the single-syllable kind, and pure initials use the
        // pure-simple kind.
        var primaryQueryLimit = when {
            isSingleFull -> serviceQueryLimit(queryLimit, ServiceQueryKind.PrimarySingleFullSyllable)
            !fullMap.isEmpty() && segments.size >= 2 -> {
                serviceQueryLimit(queryLimit, ServiceQueryKind.PrimaryMixedMultiSegment, simplePinyin.length)
            }
            !fullMap.isEmpty() -> {
                serviceQueryLimit(queryLimit, ServiceQueryKind.PrimarySingleFullSyllable)
            }
            else -> serviceQueryLimit(queryLimit, ServiceQueryKind.PrimaryPureSimple)
        }

        // 主查询
        val primaryRows = if (isSingleFull) {
            // A single full syllable is looked up directly as one syllable on the raw input,
            // without borrowing or a full map.
            val exactRows = querySession.query("singleSyllable", input, primaryQueryLimit, false, emptyMap())
            exactRows
        } else {
            // Other inputs query by simple pinyin; an empty fullMap marks pure initials, otherwise
            // the intent is mixed.
            querySession.query("simplePinyinRows", simplePinyin, primaryQueryLimit, enableBorrow, fullMap, segments,
                intent = if (fullMap.isEmpty()) SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY else SimplePinyinQueryIntent.MIXED_FALLBACK)
        }
        mark("primaryServiceMs")

        // Shared output list that every stage appends to; it is replaced by sorted and filtered
        // copies near the end.
        var enrichedRows = mutableListOf<PipelineRow>()
        // Starts with the primary segment count and collects further word lengths that count as
        // precise full-length matches for the prefix-borrow gate, partial-coverage filtering and
        // the Rime trigger.
        val alternativePrecisionSet = linkedSetOf<Int>(segments.size)
        // Decided here from the original segmentation, before any rows exist, and used later only
        // if the per-letter plan was not applied.
        val wholeInputSimpleQuery = shouldQueryWholeInputAsSimplePinyin(input, segments, simplePinyin, fullMap)
        // Row limit for the whole-input simple query.
        val desiredCount = minInt(maxInt(maxResults, 20), 100)
        // Cross-stage dedupe sets: words by text, and native rows by identity token; the earliest
        // stage to add a word owns it.
        val seenWordGlobal = mutableSetOf<String>()
        val seenNativeIdGlobal = mutableSetOf<NativeWordIdentity>()
        // Its fullMatches count decides whether alternative segmentations are queried and whether
        // an alternative plan ends that loop early.
        val appended = appendRows(
            primaryRows,
            basePriority = 105,
            segments = segments,
            simplePinyin = simplePinyin,
            fullIndexes = fullIndexes,
            fullSegments = fullSegments,
            input = input,
            dictRoot = dictRoot,
            seenWord = seenWordGlobal,
            seenNativeWordIds = seenNativeIdGlobal,
            enriched = enrichedRows,
            shouldCancel = shouldCancel,
        )
        mark("appendPrimaryRowsMs")
        // Refers to the same mutable set, not a copy, so later additions (letter plan, full
        // alternative plans, whole-input segments) are visible when the Rime supplement reads it.
        val primaryIntentCounts = alternativePrecisionSet

        // 多主匹配：按字母逐个切分的简拼方案
        var multiPrimaryApplied = false
        // Tries reading every character as its own initial; for input "nih" split as ni|h the
        // letter plan n|i|h differs and is queried, while an input already split letter by letter
        // is skipped.
        if (enableMultiPrimaryMatch) {
            val letterPlan = input.map { it.toString() }
            val letterPlanText = letterPlan.joinToString("|")
            val mixedPlanText = segments.joinToString("|")
            // Needs at least two letters and a plan different from the primary split, otherwise
            // the query would repeat the primary one.
            if (letterPlan.size >= 2 && letterPlanText != mixedPlanText) {
                alternativePrecisionSet.add(letterPlan.size)
                val fallbackRows = querySession.query(
                    "simplePinyinRows",
                    input,
                    minInt(maxInt(serviceQueryLimit(queryLimit, ServiceQueryKind.PrimaryPureSimple), 20), 200),
                    enableBorrow = false,
                    fullMap = emptyMap(),
                    segments = letterPlan,
                    intent = SimplePinyinQueryIntent.PURE_SIMPLE_PRIMARY,
                )
                if (fallbackRows.isNotEmpty()) {
                    appendRows(
                        fallbackRows,
                        basePriority = 105,
                        segments = letterPlan,
                        simplePinyin = input,
                        fullIndexes = emptyList(),
                        fullSegments = emptyList(),
                        input = input,
                        dictRoot = dictRoot,
                        seenWord = seenWordGlobal,
                        seenNativeWordIds = seenNativeIdGlobal,
                        enriched = enrichedRows,
                        shouldCancel = shouldCancel,
                    )
                }
                // Set only when the letter plan was actually tried; it suppresses the later
                // whole-input simple query, which would search the same string.
                multiPrimaryApplied = true
            }
        }
        mark("multiPrimaryLetterPlanMs")

        // 单闭音节：追加混合查询
        if (isSingleFull) {
            // After the exact single-syllable rows, a mixed simple-pinyin query with the same
            // limit adds longer words; the shared seen sets drop repeats.
            val fullRows = querySession.query("simplePinyinRows", simplePinyin, primaryQueryLimit, enableBorrow, fullMap, segments, intent = SimplePinyinQueryIntent.MIXED_FALLBACK)
            appendRows(fullRows, 105, segments, simplePinyin, fullIndexes, fullSegments, input, dictRoot, seenWordGlobal, seenNativeIdGlobal, enrichedRows, shouldCancel)
        }
        mark("appendSingleFullMixedRowsMs")

        // 首段单音节
        appendFirstSegmentSingleSyllables(segments, input, querySession, seenWordGlobal, enrichedRows, shouldCancel)
        mark("appendFirstSegmentSinglesMs")

        // 替代分段
        val alternativePlans = generateAllPossibleSegmentations(input, 20, dictRoot)
        // Every all-full-syllable plan registers its length as a precise word length even if it is
        // never queried.
        for (plan in alternativePlans) {
            if (plan.isNotEmpty() && plan.all(::isFullPinyinSegment)) {
                alternativePrecisionSet.add(plan.size)
            }
        }
        // alternativePlans come from KBCore segmentPlansJson, at most 20 requested.
        if (shouldQueryAlternativeSegmentations(input, appended.fullMatches, alternativePlans, segments)) {
            // Key for skipping the plan that matches the primary segmentation.
            val seen = segments.joinToString("|")
            var used = 0
            for (alt in alternativePlans) {
                // used counts only plans that returned rows, so at most three productive
                // alternative plans are appended.
                if (used >= 3) break
                if (alt.joinToString("|") == seen) continue
                val altSeq = buildSimpleSeq(alt)
                if (altSeq.simple.isEmpty()) continue
                // Same single-full-syllable and borrow rules as the primary query, applied to this
                // plan.
                val altIsSingleFull = alt.size == 1 && altSeq.fullMap.size == 1 && alt[0].length > 1
                val altIsShort = altSeq.simple.length <= 2
                val altEnableBorrow = altIsSingleFull && !altIsShort
                // Plans with full syllables get 5000 rows when their simple form is 2 characters
                // or fewer and the minInt(200, 600) result otherwise; pure-initial plans get 100.
                val altLimit = if (altSeq.fullMap.isNotEmpty()) {
                    if (altIsShort) 5000 else minInt(200, 600)
                } else {
                    100
                }
                // After querying, this plan also gets its own first-segment single syllables
                // appended.
                val altRows = querySession.query("simplePinyinRows", altSeq.simple, altLimit, altEnableBorrow, altSeq.fullMap, alt, intent = SimplePinyinQueryIntent.ALTERNATIVE_SEGMENTATION)
                if (altRows.isNotEmpty()) {
                    used += 1
                    // All-full-syllable plans score at the primary base 105, plans containing
                    // initials at 103.
                    val basePriority = if (alt.all { isFullPinyinSegment(it) }) 105 else 103
                    val altStats = appendRows(altRows, basePriority, alt, altSeq.simple, altSeq.fullIndexes, altSeq.fullSegments, input, dictRoot, seenWordGlobal, seenNativeIdGlobal, enrichedRows, shouldCancel)
                    appendFirstSegmentSingleSyllables(alt, input, querySession, seenWordGlobal, enrichedRows, shouldCancel)
                    // Once an alternative plan reaches full coverage where the primary plan had
                    // none, later plans are not tried.
                    if (altStats.fullMatches > 0 && appended.fullMatches == 0) {
                        break
                    }
                }
            }
        }
        mark("alternativeSegmentsMs")

        // 歧义单音节覆盖
        appendAmbiguousSingleSyllableOverrides(input, seenWordGlobal, enrichedRows)
        mark("ambiguousOverridesMs")

        // 整串简拼查询
        if (wholeInputSimpleQuery && !multiPrimaryApplied) {
            // Queries the whole normalized input as one simple-pinyin string with no borrowing and
            // no full map.
            val wholeInputRows = querySession.query("simplePinyinRows", input, desiredCount, enableBorrow = false, fullMap = emptyMap(), intent = SimplePinyinQueryIntent.WHOLE_INPUT_SIMPLE)
            // These segments are used only to score the rows; when there are 2 or more of them
            // their count becomes a precise length too.
            val wholeInputSegments = wholeInputSimpleEvalSegments(input, segments, fullMap)
            appendRows(wholeInputRows, 105, wholeInputSegments, input, emptyList(), emptyList(), input, dictRoot, seenWordGlobal, seenNativeIdGlobal, enrichedRows, shouldCancel)
            if (wholeInputSegments.size >= 2) alternativePrecisionSet.add(wholeInputSegments.size)
        }
        mark("wholeInputSimpleMs")

        // 借前缀补足
        val preciseCountForBorrow = enrichedRows.count { it.matchSource != "prefix_borrowed" && it.matchedInput.length == input.length && alternativePrecisionSet.contains(it.wordLength) }
        // Counts non-borrowed rows that cover the whole input with a precise word length; prefix
        // borrowing aims to bring that count up to 4.
        val missing = maxInt(0, 4 - preciseCountForBorrow)
        val totalSyllables = segments.size
        val simplePinyinLength = simplePinyin.length
        // Borrowing needs a simple form of 3 to 12 characters, at least 3 segments and a
        // shortfall; for input split as zh|g|r with no precise rows it runs.
        val shouldEnable = simplePinyinLength in 3..12 && totalSyllables >= 3 && missing > 0
        if (shouldEnable) {
            // Fetches 40 prefix rows with borrowing enabled, of which at most maxNeeded are kept.
            val fetchK = 40
            val maxNeeded = minInt(2, missing)
            val topRows = querySession.query("simplePinyinPrefixTop", simplePinyin, fetchK, enableBorrow = true, fullMap = emptyMap())
            // Ranks rows whose syllable at the last input position fits tightest first, then by
            // higher frequency.
            val sorted = topRows.sortedWith(
                compareByDescending<NativePinyinCandidate> { candidate ->
                    val tokens = splitPinyin(candidate.pinyin)
                    prefixBorrowLastSyllableTightness(tokens, segments, totalSyllables)
                }.thenByDescending { it.freq },
            )
            var borrowed = 0
            for (borrowedRow in sorted) {
                if (borrowed >= maxNeeded) break
                // Only words longer than the syllable count can donate a prefix.
                if (borrowedRow.wordLength <= totalSyllables) continue
                val base = borrowedRow.word
                // Example: with 3 segments and a 4-character word, head is its first 3 characters,
                // and the pinyin below keeps its first 3 tokens.
                val head = base.take(totalSyllables)
                // Skips empty heads and heads already produced by an earlier stage.
                if (head.isEmpty() || seenWordGlobal.contains(head)) continue
                val tokens = splitPinyin(borrowedRow.pinyin)
                // The donor's leading syllables must agree with the input segments, or the head
                // would not spell what was typed.
                if (!isBorrowedPrefixCompatible(tokens, segments, totalSyllables)) continue
                val borrowedPinyin = if (tokens.size >= totalSyllables) tokens.take(totalSyllables).joinToString(" ") else borrowedRow.pinyin
                enrichedRows.add(
                    PipelineRow(
                        word = head,
                        pinyin = borrowedPinyin,
                        freq = borrowedRow.freq,
                        matchedInput = input,
                        matchSource = "prefix_borrowed",
                        priority = 104,
                        borrowedFrom = BorrowedFrom(word = borrowedRow.word, pinyin = borrowedRow.pinyin, freq = borrowedRow.freq),
                        wordLength = totalSyllables,
                    ),
                )
                // Marks the head as seen so later stages cannot add it again.
                seenWordGlobal.add(head)
                borrowed += 1
            }
        }
        mark("prefixBorrowMs")

        // 拼写纠错
        appendCorrectionCandidates(input, segments, dictRoot, querySession, correctionCoverageCount(enrichedRows, input), seenWordGlobal, enrichedRows, shouldCancel)
        mark("pinyinCorrectionMs")

        // native 流程可选地补充 rollback fallback 候选
        if (enableNativeRollback) {
            // Runs only when the caller enables native rollback; it adds candidates for shorter
            // prefixes of the segmentation.
            appendRollbackFallbackCandidates(segments, querySession, seenWordGlobal, enrichedRows, shouldCancel)
        }
        mark("rollbackFallbackMs")

        // Rime 拼音书面语句补充（无全长匹配时触发）
        appendRimePinyinSupplementIfBroken(input, input.length, primaryIntentCounts, dictRoot, shouldCancel, seenWordGlobal, enrichedRows)
        mark("rimePinyinSupplementMs")

        // Every stage can add nothing; an empty list ends with the same empty result as empty
        // input.
        if (enrichedRows.isEmpty()) {
            return finish(perf, emptyResult(input, dictRoot))
        }
        checkCancellation(shouldCancel)
        // Runs before sorting so any priority change it makes is seen by sortLikeUnified.
        applyFullMatchedInputPrimaryPriority(enrichedRows, input)
        // sortLikeUnified keeps the incoming order whenever the native sort is unavailable or
        // returns an invalid permutation.
        enrichedRows = sortLikeUnified(enrichedRows, input).toMutableList()
        // Filtering sees the precise word lengths gathered across all stages.
        enrichedRows = filterPartialCoverageCandidates(enrichedRows, input, segments, alternativePrecisionSet, 4, 2).toMutableList()
        // Boost runs after sort and filter, so it works on the final order; its boolean result is
        // reported in the output.
        val nativeRecentBoostApplied = applyRecentSelectionBoost(enrichedRows, recentSelectedWords, input, YanshuoNativePinyinEngine.syllableArray(dictRoot).toSet())
        mark("sortFilterMs")

        // 输出候选
        val candidatesJson = JSONArray()
        // Only the first maxResults sorted rows are serialized, or every row when there are fewer.
        val count = minInt(maxResults, enrichedRows.size)
        for (i in 0 until count) {
            val row = enrichedRows[i]
            candidatesJson.put(pipelineRowToJson(row))
        }

        val outPipeline = JSONObject()
            .put("ok", true)
            .put("nativeRecentBoostApplied", nativeRecentBoostApplied)
            .put("candidates", candidatesJson)
        // The success path uses the same finish as early returns, so perf is always attached.
        return finish(perf, outPipeline)
    }

    /**
     * Splits a space-separated pinyin string into syllables; " ni  hao " gives [ni, hao] and an
     * empty string gives an empty list.
     */
    private fun splitPinyin(pinyin: String): List<String> {
        return pinyin.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    }

    /**
     * Sums every perf entry except totalMs and candidateCount into totalMs; marks of 1.5 and 0.5
     * ms give 2.0. candidateCount is the length of the result's candidates array, or 0 when there
     * is none.
     */
    private fun finish(perf: JSONObject, result: JSONObject): JSONObject {
        var totalMs = 0.0
        perf.keys().forEach { key: String ->
            if (key != "totalMs" && key != "candidateCount") {
                totalMs += perf.optDouble(key, 0.0)
            }
        }
        perf.put("totalMs", totalMs)
        val candidateCount = result.optJSONArray("candidates")?.length() ?: 0
        perf.put("candidateCount", candidateCount)
        return result.put("perf", perf)
    }

    /**
     * Returns the native splitter's segments with blank entries dropped, or an empty list when the
     * syllable table is empty or KBCore is unavailable.
     */
    private fun resolveSegments(input: String, dictRoot: File): List<String> {
        val syllables = YanshuoNativePinyinEngine.syllableArray(dictRoot)
        if (syllables.isEmpty() || !YanshuoKbCore.isAvailable()) return emptyList()
        // Passes the dictionary syllables and the initial tables defined outside this class to the
        // native splitter, which returns a JSON array of strings.
        val json = YanshuoKbCore.splitSegmentsJson(
            input,
            syllables,
            MULTI_CHAR_INITIALS,
            SINGLE_CHAR_INITIALS,
            FUZZY_INITIAL_CHARS,
        )
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull { idx -> array.optString(idx, "").trim().takeIf { it.isNotEmpty() } }
    }

    /**
     * Returns up to maxResults plans from KBCore; entries that are not arrays and plans whose
     * trimmed parts are all empty are skipped.
     */
    private fun generateAllPossibleSegmentations(input: String, maxResults: Int, dictRoot: File): List<List<String>> {
        val syllables = YanshuoNativePinyinEngine.syllableArray(dictRoot)
        if (syllables.isEmpty() || !YanshuoKbCore.isAvailable()) return emptyList()
        val json = YanshuoKbCore.segmentPlansJson(input, syllables, maxResults)
        val array = JSONArray(json)
        val out = mutableListOf<List<String>>()
        for (i in 0 until array.length()) {
            val planJson = array.optJSONArray(i) ?: continue
            val plan = (0 until planJson.length()).mapNotNull { idx ->
                planJson.optString(idx, "").trim().takeIf { it.isNotEmpty() }
            }
            if (plan.isNotEmpty()) out.add(plan)
        }
        return out
    }

    /**
     * Filters rows against the seen sets, scores the rest through KBCore against the given
     * segmentation, and appends accepted rows to enriched. The returned stats count appended rows
     * and those whose matchedInput covers the whole input. Rows that are not ok are dropped,
     * except supplemental sources, which have their own rules.
     */
    private fun appendRows(
        rows: List<NativePinyinCandidate>,
        basePriority: Int,
        segments: List<String>,
        simplePinyin: String,
        fullIndexes: List<Int>,
        fullSegments: List<String>,
        input: String,
        dictRoot: File,
        seenWord: MutableSet<String>,
        seenNativeWordIds: MutableSet<NativeWordIdentity>,
        enriched: MutableList<PipelineRow>,
        shouldCancel: () -> Boolean,
    ): AppendStats {
        // First pass only collects survivors; the second element is the word used as dedupe key
        // for rows without a native identity token, and null otherwise.
        val pending = ArrayList<Pair<NativePinyinCandidate, String?>>(rows.size)
        // Checking cancellation when index and 31 is zero polls on rows 0, 32, 64 and so on.
        rows.forEachIndexed { index, candidate ->
            if ((index and 31) == 0) checkCancellation(shouldCancel)
            val nativeWordId = candidate.wordIdentityToken
            // Rows with a native identity are deduplicated by token here and by word text again in
            // the second pass.
            if (nativeWordId != null) {
                if (seenNativeWordIds.contains(nativeWordId)) return@forEachIndexed
                pending.add(candidate to null)
            } else {
                val legacyWordKey = candidate.word
                if (legacyWordKey.isEmpty() || seenWord.contains(legacyWordKey)) return@forEachIndexed
                pending.add(candidate to legacyWordKey)
            }
        }
        // With nothing left there is no native call, and the stats are zero.
        if (pending.isEmpty()) return AppendStats(0, 0)

        val syllables = YanshuoNativePinyinEngine.syllableArray(dictRoot)
        val lens = IntArray(pending.size) { pending[it].first.wordLength }
        val pinyins = Array(pending.size) { pending[it].first.pinyin }

        // Batch scoring covers all pending rows in one native call; it is null when KBCore is
        // unavailable or the call throws, which switches to per-row JSON evaluation.
        val batch = try {
            if (YanshuoKbCore.isAvailable()) {
                YanshuoKbCore.evaluateCandidatesBatch(
                    lens,
                    pinyins,
                    segments.toTypedArray(),
                    simplePinyin,
                    fullIndexes.toIntArray(),
                    fullSegments.toTypedArray(),
                    input,
                    basePriority,
                    syllables,
                )
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        checkCancellation(shouldCancel)

        // JSON forms of the plan are built once and only when the batch path failed, since only
        // per-row evaluation uses them.
        val segmentsJson = if (batch == null) JSONArray(segments).toString() else ""
        val fullIdxJson = if (batch == null) JSONArray(fullIndexes).toString() else ""
        val fullSegJson = if (batch == null) JSONArray(fullSegments).toString() else ""
        val syllablesJson = if (batch == null) JSONArray(syllables.asList()).toString() else ""

        var appended = 0
        var fullMatches = 0
        // Results are looked up by index, so pending order must match the order of lens and
        // pinyins passed to the batch.
        pending.forEachIndexed { index, pairCandidate ->
            if ((index and 31) == 0) checkCancellation(shouldCancel)
            val (candidate, legacyWordKey) = pairCandidate
            // Per-row native evaluation; a throw or invalid JSON leaves evalObj null, which counts
            // as not ok.
            val evalObj = if (batch == null) {
                try {
                    JSONObject(
                        YanshuoKbCore.evaluateCandidateJson(
                            candidate.word,
                            candidate.pinyin,
                            segmentsJson,
                            simplePinyin,
                            fullIdxJson,
                            fullSegJson,
                            input,
                            basePriority,
                            syllablesJson,
                        ),
                    )
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
            // A missing ok array, a short array or absent evaluation all read as not ok.
            val ok = when {
                batch != null -> batch.ok?.getOrNull(index) == true
                evalObj != null -> evalObj.optBoolean("ok", false)
                else -> false
            }
            val matchedInput = when {
                batch != null -> batch.matchedInputs?.getOrNull(index).orEmpty()
                evalObj != null -> evalObj.optString("matchedInput", "").orEmpty()
                else -> ""
            }
            // Supplemental rows are handled entirely inside this branch; every other row needs ok,
            // and its match source comes from the evaluator.
            val source = when {
                isSupplementalMatchSource(candidate.matchSource) -> {
                    // When the plan contains full syllables, a supplemental row must be evaluated
                    // ok with full-length coverage to stay.
                    if (fullIndexes.isNotEmpty() && !(ok && matchedInput.length == input.length)) {
                        return@forEachIndexed
                    }
                    // Prefers the evaluator's matched input, then the candidate's own, then the
                    // whole input.
                    val normalizedMatched = if (matchedInput.isNotEmpty()) matchedInput else candidate.matchedInput
                    val displayMatched = normalizedMatched.ifEmpty { input }
                    // Whitespace is removed from both sides so syllable spacing does not affect
                    // the prefix test below.
                    val candidateCompact = candidate.pinyin.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
                    val inputCompact = input.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
                    // Drops full-coverage rows whose pinyin runs past the input: input "zhongg"
                    // and pinyin "zhong guo" give "zhongguo", which is longer and starts with
                    // "zhongg".
                    if (
                        displayMatched.length == input.length &&
                        candidateCompact.length > inputCompact.length &&
                        candidateCompact.startsWith(inputCompact)
                    ) {
                        return@forEachIndexed
                    }
                    val word = legacyWordKey ?: candidate.word
                    if (word.isEmpty() || seenWord.contains(word)) return@forEachIndexed
                    seenWord += word
                    // The token is recorded only for rows that were deduplicated by token in the
                    // first pass.
                    if (legacyWordKey == null) {
                        candidate.wordIdentityToken?.let { seenNativeWordIds += it }
                    }
                    appended += 1
                    // Full coverage here is judged on the display value, which falls back to the
                    // whole input when nothing matched.
                    if (displayMatched.length == input.length) fullMatches += 1
                    enriched.add(
                        PipelineRow(
                            word = word,
                            pinyin = candidate.pinyin,
                            freq = candidate.freq,
                            matchedInput = displayMatched,
                            matchSource = "supplemental_suffix",
                            priority = when {
                                // An ok row whose matched input normalizes to the input and whose
                                // word length equals the segment count gets the fixed top priority
                                // 120.
                                ok && normalizeInput(displayMatched) == normalizeInput(input) &&
                                    candidate.wordLength == segments.size -> 120
                                ok -> batch?.priorities?.getOrNull(index) ?: (evalObj?.optInt("priority", basePriority) ?: basePriority)
                                else -> basePriority
                            },
                            wordLength = candidate.wordLength,
                        ),
                    )
                    return@forEachIndexed
                }
                // The source comes from the batch when present, else from the JSON evaluation,
                // else an empty string.
                ok -> batch?.matchSources?.getOrNull(index) ?: evalObj?.optString("matchSource", "") ?: ""
                else -> return@forEachIndexed
            }
            // The word check is repeated because an earlier row in this same call may have added
            // the word after the first pass.
            val word = legacyWordKey ?: candidate.word
            if (word.isEmpty() || seenWord.contains(word)) return@forEachIndexed
            // An evaluator priority missing from the batch and JSON results falls back to
            // basePriority.
            val priority = batch?.priorities?.getOrNull(index) ?: (evalObj?.optInt("priority", basePriority) ?: basePriority)
            seenWord += word
            if (legacyWordKey == null) {
                candidate.wordIdentityToken?.let { seenNativeWordIds += it }
            }
            appended += 1
            // 统计完整输入覆盖
            if (matchedInput.length == input.length) fullMatches += 1
            enriched.add(
                PipelineRow(
                    word = word,
                    pinyin = candidate.pinyin,
                    freq = candidate.freq,
                    matchedInput = matchedInput,
                    matchSource = source,
                    priority = priority,
                    wordLength = candidate.wordLength,
                ),
            )
        }
        // Stats cover rows appended in this call only.
        return AppendStats(appended, fullMatches)
    }

    /**
     * For inputs longer than 3 characters whose first segment is a full syllable, adds up to 8
     * single-character words for that syllable. These rows cover only the first segment, with
     * priority 100 and frequency raised by 1000.
     */
    private fun appendFirstSegmentSingleSyllables(segments: List<String>, input: String, querySession: QuerySession, seenWord: MutableSet<String>, enriched: MutableList<PipelineRow>, shouldCancel: () -> Boolean) {
        if (input.length <= 3 || segments.isEmpty()) return
        val first = segments[0]
        if (!isFullPinyinSegment(first)) return
        val firstSingleRows = querySession.query("singleSyllable", first, 8, false, emptyMap())
        firstSingleRows.forEachIndexed { index, candidate ->
            if ((index and 31) == 0) checkCancellation(shouldCancel)
            // Only one-character words are kept, and words already seen are skipped.
            if (candidate.wordLength != 1 || seenWord.contains(candidate.word)) return@forEachIndexed
            seenWord.add(candidate.word)
            enriched.add(
                PipelineRow(
                    word = candidate.word,
                    pinyin = if (candidate.pinyin.isNotEmpty()) candidate.pinyin else first,
                    freq = candidate.freq + 1000,
                    matchedInput = first,
                    matchSource = "first_segment_single_syllable",
                    priority = 100,
                    wordLength = candidate.wordLength,
                ),
            )
        }
    }

    /**
     * Adds one Rime sentence candidate only when no earlier stage covered the whole input with a
     * precise word length and no borrowed prefix covers it either. Returns 1 when a row is added
     * and 0 otherwise.
     */
    private fun appendRimePinyinSupplementIfBroken(
        input: String,
        inputLength: Int,
        primaryIntentCounts: Set<Int>,
        dictRoot: File,
        shouldCancel: () -> Boolean,
        seenWord: MutableSet<String>,
        enriched: MutableList<PipelineRow>,
    ): Int {
        // An empty precise-length set means there is nothing to judge coverage against, so nothing
        // is added.
        if (input.isEmpty() || primaryIntentCounts.isEmpty()) return 0
        // KBCore 已有「词语长度 ∈ 分段意图」全长匹配 → 结构健康，不触发
        if (enriched.any { row -> row.matchSource != "prefix_borrowed" && row.matchedInput.length == inputLength && primaryIntentCounts.contains(row.wordLength) }) {
            return 0
        }
        // 已有全长前缀借词 → 不触发
        if (enriched.any { it.matchSource == "prefix_borrowed" && it.matchedInput.length == inputLength }) {
            return 0
        }
        checkCancellation(shouldCancel)
        // The Rime engine is prepared from the dictionary root before each query.
        YanshuoRimeCandidateEngine.ensurePreparedFromDictRoot(dictRoot)
        // Asks for one candidate; the response must report both ok and available.
        val rimeResponse = YanshuoRimeCandidateEngine.queryPinyin(input, 1)
        if (!rimeResponse.optBoolean("ok", false) || !rimeResponse.optBoolean("available", false)) return 0
        val cands = rimeResponse.optJSONArray("candidates") ?: return 0
        if (cands.length() <= 0) return 0
        val top = cands.optJSONObject(0) ?: return 0
        val word = top.optString("word", "")
        if (word.isEmpty()) return 0
        // Set add returns false for an existing word, which ends the supplement without adding a
        // row.
        if (!seenWord.add(word)) return 0
        val pinyin = top.optString("pinyin", "")
        val freq = top.optLong("freq", 0L)
        // The row claims the whole input as matched, with priority 103 and the Rime candidate's
        // pinyin and frequency.
        enriched.add(
            PipelineRow(
                word = word,
                pinyin = pinyin,
                freq = freq,
                matchedInput = input,
                matchSource = "rime_pinyin_sentence",
                priority = 103,
            ),
        )
        return 1
    }

    /**
     * Walks shorter and shorter prefixes of the segmentation and adds words covering only that
     * prefix; for ni|hao|ma it tries ni|hao, then ni alone.
     */
    private fun appendRollbackFallbackCandidates(segments: List<String>, querySession: QuerySession, seenWord: MutableSet<String>, enriched: MutableList<PipelineRow>, shouldCancel: () -> Boolean) {
        // A single segment has no shorter prefix.
        if (segments.size < 2) return
        for (i in segments.size - 1 downTo 1) {
            checkCancellation(shouldCancel)
            val prefix = segments.subList(0, i)
            val prefixInput = prefix.joinToString("")
            // Priority depends on the total segment count and how many segments the prefix keeps.
            val rollbackPriority = rollbackFallbackPriority(segments.size, i)
            // A one-segment prefix is handled by the single-character lookup instead of a
            // simple-pinyin query.
            if (i == 1) {
                appendRollbackFirstSegmentCandidates(prefix.first(), prefixInput, rollbackPriority, querySession, seenWord, enriched, shouldCancel)
                continue
            }

            // Prefixes of 2 or more segments are queried as their own simple sequence with the
            // rollback intent.
            val prefixSeq = buildSimpleSeq(prefix)
            if (prefixInput.isEmpty() || prefixSeq.simple.isEmpty()) continue
            val fallbackRows = querySession.query("simplePinyinRows", prefixSeq.simple, minInt(120, maxInt(80, 80)), false, prefixSeq.fullMap, intent = SimplePinyinQueryIntent.ROLLBACK_FALLBACK)
            var kept = 0
            fallbackRows.forEachIndexed { index, fallbackCandidate ->
                if ((index and 31) == 0) checkCancellation(shouldCancel)
                // A word must have exactly one character per prefix segment and must not have been
                // seen.
                if (fallbackCandidate.wordLength != prefix.size || seenWord.contains(fallbackCandidate.word)) return@forEachIndexed
                if (fallbackCandidate.wordLength <= 1) return@forEachIndexed
                // After 20 kept rows the loop still runs but adds nothing more.
                if (kept >= 20) return@forEachIndexed
                val tokens = splitPinyin(fallbackCandidate.pinyin)
                // Each syllable of the word must agree with the prefix segment at its position.
                if (!isBorrowedPrefixCompatible(tokens, prefix, prefix.size)) return@forEachIndexed
                seenWord.add(fallbackCandidate.word)
                enriched.add(
                    PipelineRow(
                        word = fallbackCandidate.word,
                        pinyin = fallbackCandidate.pinyin,
                        freq = fallbackCandidate.freq,
                        matchedInput = prefixInput,
                        matchSource = "rollback_fallback",
                        priority = rollbackPriority,
                        wordLength = fallbackCandidate.wordLength,
                    ),
                )
                kept += 1
            }
        }
    }

    /**
     * Counts rows that already answer the input: every borrowed prefix, plus full-length rows from
     * any source other than rollback or correction; the count sets how many corrections are tried.
     */
    private fun correctionCoverageCount(rows: List<PipelineRow>, input: String): Int {
        return rows.count { row ->
            row.matchSource == "prefix_borrowed" ||
                (row.matchSource != "rollback_fallback" &&
                    row.matchSource != "pinyin_correction" &&
                    row.matchedInput.length == input.length)
        }
    }

    /**
     * Adds at most 2 corrected-spelling candidates, and none once 5 or more rows already cover the
     * input. Each corrected plan is queried, its unseen rows are scored by KBCore with base
     * priority 102, and only rows evaluated ok are kept. Returns the number of rows added.
     */
    private fun appendCorrectionCandidates(
        input: String,
        segments: List<String>,
        dictRoot: File,
        querySession: QuerySession,
        coverageCount: Int,
        seenWord: MutableSet<String>,
        enriched: MutableList<PipelineRow>,
        shouldCancel: () -> Boolean,
    ): Int {
        if (coverageCount >= 5) return 0
        val targetCorrections = minInt(2, 5 - coverageCount)
        if (targetCorrections <= 0) return 0
        // Up to 8 plans, each replacing one full syllable with a correction variant.
        val correctionPlans = generateCorrectionPlans(segments, input, 8, dictRoot)
        if (correctionPlans.isEmpty()) return 0
        var correctionCount = 0
        for (correctedPlan in correctionPlans) {
            checkCancellation(shouldCancel)
            if (correctionCount >= targetCorrections) break
            val seq = buildSimpleSeq(correctedPlan)
            if (seq.simple.isEmpty()) continue
            // Each plan fetches 40 rows with no borrowing and the correction intent.
            val result = querySession.query("simplePinyinRows", seq.simple, 40, false, seq.fullMap, intent = SimplePinyinQueryIntent.CORRECTION_FALLBACK)
            val syllableArray = YanshuoNativePinyinEngine.syllableArray(dictRoot)
            val deduped = ArrayList<NativePinyinCandidate>()
            // Collects only as many unseen rows as are still needed, so the native batch stays
            // small.
            for (candidate in result) {
                if (deduped.size + correctionCount >= targetCorrections) break
                if (candidate.word.isEmpty() || seenWord.contains(candidate.word)) continue
                deduped.add(candidate)
            }
            if (deduped.isEmpty()) continue
            val rowLens = IntArray(deduped.size) { deduped[it].wordLength }
            val rowPinyins = Array(deduped.size) { deduped[it].pinyin }
            // No per-row JSON path exists here: when the batch is null, every row reads as not ok
            // and nothing is added for this plan.
            val nativeEval = try {
                if (YanshuoKbCore.isAvailable()) {
                    YanshuoKbCore.evaluateCandidatesBatch(rowLens, rowPinyins, correctedPlan.toTypedArray(), seq.simple, seq.fullIndexes.toIntArray(), seq.fullSegments.toTypedArray(), input, 102, syllableArray)
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            }
            checkCancellation(shouldCancel)
            deduped.forEachIndexed { ix, candidate ->
                if (correctionCount >= targetCorrections || seenWord.contains(candidate.word)) return@forEachIndexed
                val ok = nativeEval?.ok?.getOrNull(ix) == true
                if (!ok) return@forEachIndexed
                val matchedInput = nativeEval.matchedInputs?.getOrNull(ix).orEmpty()
                // Matched input and priority come from the batch; a missing priority becomes 102.
                val priority = nativeEval.priorities?.getOrNull(ix) ?: 102
                seenWord.add(candidate.word)
                enriched.add(
                    PipelineRow(
                        word = candidate.word,
                        pinyin = candidate.pinyin,
                        freq = candidate.freq,
                        matchedInput = matchedInput,
                        matchSource = "pinyin_correction",
                        priority = priority,
                        wordLength = candidate.wordLength,
                    ),
                )
                correctionCount += 1
            }
        }
        return correctionCount
    }

    /**
     * Builds plans that differ from the segmentation in exactly one full syllable, e.g. zhong|guo
     * with a variant gou for guo gives zhong|gou. Inputs shorter than 3 characters, empty
     * segments, a non-positive limit or an empty syllable table give no plans.
     */
    private fun generateCorrectionPlans(segments: List<String>, originalInput: String, maxPlans: Int, dictRoot: File): List<List<String>> {
        if (originalInput.length < 3 || segments.isEmpty() || maxPlans <= 0) return emptyList()
        val syllableSet = YanshuoNativePinyinEngine.syllableArray(dictRoot).toSet()
        if (syllableSet.isEmpty()) return emptyList()
        val originalKey = segments.joinToString("|")
        val plans = mutableListOf<List<String>>()
        val seenKeys = linkedSetOf<String>()
        for (i in segments.indices) {
            val segment = segments[i]
            if (!isFullPinyinSegment(segment)) continue
            // 逐段替换为纠错变体，去重后收集
            for (variant in correctionVariants(segment, syllableSet)) {
                // Each plan is a fresh copy, so the caller's segments stay unchanged.
                val plan = segments.toMutableList()
                plan[i] = variant
                val key = plan.joinToString("|")
                // The joined key drops duplicates and any variant that reproduces the original
                // plan.
                if (key != originalKey && seenKeys.add(key)) {
                    plans.add(plan)
                    // Returns as soon as maxPlans plans exist, so earlier segments get their
                    // variants first.
                    if (plans.size >= maxPlans) return plans
                }
            }
        }
        return plans
    }

    /**
     * Adds single-character words for the first segment alone, with the caller's rollback priority
     * and prefixInput as the matched input.
     */
    private fun appendRollbackFirstSegmentCandidates(
        firstSegment: String,
        prefixInput: String,
        rollbackPriority: Int,
        querySession: QuerySession,
        seenWord: MutableSet<String>,
        enriched: MutableList<PipelineRow>,
        shouldCancel: () -> Boolean,
    ) {
        // The query kind depends on the segment: a full syllable uses the single-syllable lookup,
        // a lone letter the first-letter lookup, and anything else a simple-pinyin query; each
        // asks for 500 rows.
        val rows = when {
            isFullPinyinSegment(firstSegment) -> querySession.query("singleSyllable", firstSegment, 500, false, emptyMap())
            firstSegment.length == 1 -> querySession.query("firstLetter", firstSegment, 500, false, emptyMap())
            else -> querySession.query("simplePinyinRows", firstSegment, 500, false, emptyMap(), intent = SimplePinyinQueryIntent.ROLLBACK_FALLBACK)
        }
        rows.forEachIndexed { index, candidate ->
            if ((index and 31) == 0) checkCancellation(shouldCancel)
            // Only one-character words are added, and words seen earlier are skipped.
            if (candidate.wordLength != 1 || seenWord.contains(candidate.word)) return@forEachIndexed
            seenWord.add(candidate.word)
            enriched.add(
                PipelineRow(
                    word = candidate.word,
                    pinyin = if (candidate.pinyin.isNotEmpty()) candidate.pinyin else firstSegment,
                    freq = candidate.freq,
                    matchedInput = prefixInput,
                    matchSource = "rollback_fallback",
                    priority = rollbackPriority,
                    wordLength = candidate.wordLength,
                ),
            )
        }
    }

    /**
     * Reorders rows by the index list from KBCore's sortCandidateIndexes and returns the rows
     * unchanged when there is nothing to sort, the native side is unavailable or throws, or the
     * indices are not a permutation.
     */
    private fun sortLikeUnified(rows: List<PipelineRow>, input: String): List<PipelineRow> {
        if (rows.size <= 1) return rows
        return try {
            if (!YanshuoKbCore.isAvailable()) return rows
            val wordLens = IntArray(rows.size) { rows[it].wordLength }
            val inputs = Array(rows.size) { rows[it].matchedInput }
            // Frequencies are clamped to the Int range before being sent to the native sort.
            val freqs = IntArray(rows.size) { rows[it].freq.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt() }
            val priorities = IntArray(rows.size) { rows[it].priority }
            val indices = YanshuoKbCore.sortCandidateIndexes(
                wordLens,
                inputs,
                freqs,
                priorities,
                input,
            )
            // A length mismatch means the native result does not describe this list.
            if (indices.size != rows.size) return rows
            val seen = BooleanArray(rows.size)
            val out = ArrayList<PipelineRow>(rows.size)
            for (idx in indices) {
                // An out-of-range or repeated index rejects the whole result; for 3 rows, [2, 0,
                // 1] is accepted and [2, 2, 1] returns the input order.
                if (idx !in rows.indices || seen[idx]) return rows
                seen[idx] = true
                out.add(rows[idx])
            }
            if (out.size == rows.size) out else rows
        } catch (_: Exception) {
            // Any exception during the native sort leaves the incoming order in place.
            rows
        }
    }
}
