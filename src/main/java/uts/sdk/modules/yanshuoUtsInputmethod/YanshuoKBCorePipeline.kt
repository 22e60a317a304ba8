package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray

object YanshuoKBCorePipeline {

    data class RecentSelection(
        val word: String,
        val pinyin: String,
        val lastSelectedAt: Double
    )

    data class Row(
        val word: String,
        val pinyin: String,
        val freq: Long,
        val matchedInput: String,
        val matchSource: String,
        val priority: Int
    )

    /**
     * Only the latest value handed out by beginRequest counts as current; each new request makes
     * every earlier one stale.
     */
    private val requestGeneration = AtomicLong(0L)

    @JvmStatic
    fun beginRequest(): Long {
        return requestGeneration.incrementAndGet()
    }

    @JvmStatic
    fun isCurrentRequest(generation: Long): Boolean {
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
        val recentSelectedWords = parseRecentSelectedWordsJson(recentSelectedWordsJson)
        // A positive generation lets a newer request cancel this one
        val isSuperseded = if (generation > 0L) {
            { !isCurrentRequest(generation) }
        } else {
            { false }
        }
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
        val arr = result.optJSONArray("candidates") ?: return emptyList()
        val out = ArrayList<Row>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val obj = arr.optJSONObject(i) ?: continue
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
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            // Only the last 200 entries are kept
            val out = ArrayList<RecentSelection>(minInt(arr.length(), 200))
            // With 250 entries, reading starts at index 50, so the newest 200 are kept in their
            // original order.
            var i = maxInt(0, arr.length() - 200)
            while (i < arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val word = obj.optString("word", "").trim()
                    if (word.isNotEmpty()) {
                        val pinyin = normalizeInput(obj.optString("pinyin", ""))
                        val selectedAt = if (obj.has("lastSelectedAt") && !obj.isNull("lastSelectedAt")) {
                            obj.optDouble("lastSelectedAt", 0.0)
                        } else {
                            0.0
                        }
                        // Drops entries whose timestamp is missing, null, zero or negative, since
                        // all of those become 0.0 above.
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
