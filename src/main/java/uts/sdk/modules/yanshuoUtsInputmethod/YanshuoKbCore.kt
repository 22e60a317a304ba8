/*
 * Wraps a native library behind JSON-string and array entry points for input-method work:
 * splitting input into segments, building segment plans, ordering candidates and evaluating
 * candidates one at a time or in a batch. Each public entry calls ensureLoaded before any native
 * call, and that method tries the load once and records the outcome in two volatile flags, so
 * after a failure every later call returns its fallback without retrying. JSON arguments are
 * parsed by jsonStringArray or jsonIntArray, array overloads re-encode their input with
 * arrayToJson and delegate to the JSON overloads, and native results are rebuilt as JSON text.
 * Parse errors and native throws are caught and turned into an empty array, null or a failure
 * object.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object YanshuoKbCore {
  /**
   * Set before the load attempt, so a load that throws is never retried in this process.
   */
  @Volatile private var loadTried = false
  /**
   * Becomes true only after the library load returns without throwing.
   */
  @Volatile private var loaded = false

  /**
   * Returns the cached success at once; otherwise only the first call attempts the load. Catching
   * Throwable also covers link errors, which are Errors rather than Exceptions.
   */
  private fun ensureLoaded(): Boolean {
    if (loaded) {
      return true
    }
    if (loadTried) {
      return false
    }
    loadTried = true
    return try {
      System.loadLibrary("")
      loaded = true
      true
    } catch (_: Throwable) {
      loaded = false
      false
    }
  }

  /**
   * Calling this is enough to trigger the one-time load attempt.
   */
  @JvmStatic
  fun isAvailable(): Boolean {
    return ensureLoaded()
  }

  /**
   * Each JSON argument must be a JSON array text; null or empty counts as an empty array, and any
   * other text throws inside the try, giving "[]".
   */
  @JvmStatic
  fun splitSegmentsJson(
    input: String?,
    syllablesJson: String?,
    multiCharInitialsJson: String?,
    singleCharInitialsJson: String?,
    fuzzyInitialCharsJson: String?,
  ): String {
    return try {
      if (!ensureLoaded()) {
        // This return leaves the whole function, skipping native work when the library is
        // unavailable.
        return "[]"
      }
      val segments = nativeSplit(
        input ?: "",
        jsonStringArray(syllablesJson),
        jsonStringArray(multiCharInitialsJson),
        jsonStringArray(singleCharInitialsJson),
        jsonStringArray(fuzzyInitialCharsJson),
      )
      val array = JSONArray()
      for (segment in segments) {
        // Empty segments are dropped, so a native result of ["ni","","hao"] becomes ["ni","hao"].
        if (segment.isNotEmpty()) {
          array.put(segment)
        }
      }
      array.toString()
    } catch (_: Throwable) {
      "[]"
    }
  }

  /**
   * Encodes each array as JSON and delegates, so both overloads share the same load check,
   * filtering and "[]" fallback.
   */
  @JvmStatic
  fun splitSegmentsJson(
    input: String?,
    syllables: Array<String>,
    multiCharInitials: Array<String>,
    singleCharInitials: Array<String>,
    fuzzyInitialChars: Array<String>,
  ): String {
    return splitSegmentsJson(
      input,
      arrayToJson(syllables),
      arrayToJson(multiCharInitials),
      arrayToJson(singleCharInitials),
      arrayToJson(fuzzyInitialChars),
    )
  }

  @JvmStatic
  fun segmentPlansJson(
    input: String?,
    syllables: Array<String>,
    maxResults: Int,
  ): String {
    return segmentPlansJson(input, arrayToJson(syllables), maxResults)
  }

  /**
   * maxResults is passed to native code unchanged. The result is an array of plans, each an array
   * of segments.
   */
  @JvmStatic
  fun segmentPlansJson(
    input: String?,
    syllablesJson: String?,
    maxResults: Int,
  ): String {
    return try {
      if (!ensureLoaded()) {
        return "[]"
      }
      val plans = nativeSegmentPlans(
        input ?: "",
        jsonStringArray(syllablesJson),
        maxResults,
      )
      val outer = JSONArray()
      for (plan in plans) {
        val inner = JSONArray()
        for (segment in plan) {
          if (segment.isNotEmpty()) {
            inner.put(segment)
          }
        }
        // Plans left empty after filtering are dropped, so [["xi","an"],[""]] becomes
        // [["xi","an"]].
        if (inner.length() > 0) {
          outer.put(inner)
        }
      }
      outer.toString()
    } catch (_: Throwable) {
      "[]"
    }
  }

  /**
   * Returns the index order computed natively. With zero or one candidate it returns [] or [0]
   * without loading the library; mismatched column lengths, an unavailable library or a native
   * throw give an empty array.
   */
  @JvmStatic
  fun sortCandidateIndexes(
    wordLengths: IntArray,
    matchedInputs: Array<String>,
    freqs: IntArray,
    priorities: IntArray,
    input: String?,
  ): IntArray {
    if (wordLengths.size <= 1) {
      return IntArray(wordLengths.size) { index -> index }
    }
    if (
      matchedInputs.size != wordLengths.size ||
      freqs.size != wordLengths.size ||
      priorities.size != wordLengths.size ||
      !ensureLoaded()
    ) {
      return IntArray(0)
    }
    return try {
      nativeSort(wordLengths, matchedInputs, freqs, priorities, input ?: "")
    } catch (_: Throwable) {
      IntArray(0)
    }
  }

  /**
   * Rows are JSON objects. With an unavailable library or at most one row they come back
   * re-serialized in their original order; if parsing or sorting throws, the original text is
   * returned, or "[]" for null.
   */
  @JvmStatic
  fun sortCandidateJson(rowsJson: String?, input: String?): String {
    val fallback = rowsJson ?: "[]"
    return try {
      val rows = JSONArray(if (rowsJson.isNullOrEmpty()) "[]" else rowsJson)
      if (!ensureLoaded() || rows.length() <= 1) {
        return rows.toString()
      }
      val wordLengths = IntArray(rows.length())
      val matchedInputs = Array(rows.length()) { "" }
      val freqs = IntArray(rows.length())
      val priorities = IntArray(rows.length())
      for (index in 0 until rows.length()) {
        // A non-object entry is read as an empty object, so its length, frequency and priority
        // become 0 and its matched input becomes empty.
        val row = rows.optJSONObject(index) ?: JSONObject()
        val word = row.optString("word", "")
        // Counts code points, so a character outside the Basic Multilingual Plane counts as 1, not
        // 2.
        wordLengths[index] = word.codePointCount(0, word.length)
        // Falls back to "pinyin", then to an empty string.
        matchedInputs[index] = row.optString("matchedInput", row.optString("pinyin", ""))
        // Falls back to "frequency"; clamping turns -5 into 0 and 3000000000 into 2147483647.
        freqs[index] = row.optLong("freq", row.optLong("frequency", 0L)).coerceIn(
          0L,
          Int.MAX_VALUE.toLong(),
        ).toInt()
        priorities[index] = row.optInt("priority", 0)
      }
      val order = nativeSort(wordLengths, matchedInputs, freqs, priorities, input ?: "")
      val sorted = JSONArray()
      for (oldIndex in order) {
        // Indexes outside the row range are skipped rather than failing the sort.
        if (oldIndex in 0 until rows.length()) {
          sorted.put(rows.getJSONObject(oldIndex))
        }
      }
      // If native code returned no usable index, the rows keep their original order.
      if (sorted.length() > 0) sorted.toString() else rows.toString()
    } catch (_: Throwable) {
      fallback
    }
  }

  /**
   * Null text arguments become empty strings or empty arrays. The reply keeps only the flag,
   * priority (defaulting to basePriority), matchedInput and matchSource; an unavailable library
   * gives error "native_core_unavailable", and any throw gives the exception message or
   * "evaluate_failed".
   */
  @JvmStatic
  @Throws(JSONException::class)
  fun evaluateCandidateJson(
    word: String?,
    pinyin: String?,
    segmentsJson: String?,
    simplePinyin: String?,
    fullIndexesJson: String?,
    fullSegmentsJson: String?,
    originalInput: String?,
    basePriority: Int,
    syllablesJson: String?,
  ): String {
    return try {
      if (!ensureLoaded()) {
        return JSONObject()
          .put("", false)
          .put("error", "native_core_unavailable")
          .toString()
      }
      val raw = nativeEvaluate(
        word ?: "",
        pinyin ?: "",
        jsonStringArray(segmentsJson),
        simplePinyin ?: "",
        jsonIntArray(fullIndexesJson),
        jsonStringArray(fullSegmentsJson),
        originalInput ?: "",
        basePriority,
        jsonStringArray(syllablesJson),
      )
      // Native output that is not a JSON object throws here and reaches the catch.
      val result = JSONObject(raw)
      // A false or missing flag yields a flag-only object, dropping any other fields the native
      // side returned.
      if (!result.optBoolean("", false)) {
        return JSONObject().put("", false).toString()
      }
      JSONObject()
        .put("", true)
        .put("priority", result.optInt("priority", basePriority))
        .put("matchedInput", result.optString("matchedInput", ""))
        .put("matchSource", result.optString("matchSource", ""))
        .toString()
    } catch (error: Throwable) {
      JSONObject()
        .put("", false)
        .put("error", error.message ?: "evaluate_failed")
        .toString()
    }
  }

  /**
   * Column-oriented variant: row i is described by index i of wordLengths and pinyins, which are
   * the only lengths checked here. Returns null for empty input, an unavailable library, a native
   * throw or a flag array of the wrong length.
   */
  @JvmStatic
  fun evaluateCandidatesBatch(
    wordLengths: IntArray,
    pinyins: Array<String>,
    segments: Array<String>,
    simplePinyin: String,
    fullIndexes: IntArray,
    fullSegments: Array<String>,
    originalInput: String,
    basePriority: Int,
    syllables: Array<String>,
  ): BatchEvaluationColumns? {
    return try {
      if (wordLengths.isEmpty() || wordLengths.size != pinyins.size) {
        return null
      }
      if (!ensureLoaded()) {
        return null
      }
      // Output columns are filled in by the native call.
      val outputPriorities = IntArray(wordLengths.size)
      // Nullable so slots the native side leaves unset can be told apart and replaced with ""
      // below.
      val outputMatchedInputs = arrayOfNulls<String>(wordLengths.size)
      val outputMatchSources = arrayOfNulls<String>(wordLengths.size)
      val ok = nativeEvaluateBatch(
        wordLengths,
        pinyins,
        segments,
        simplePinyin,
        fullIndexes,
        fullSegments,
        originalInput,
        basePriority,
        syllables,
        outputPriorities,
        outputMatchedInputs,
        outputMatchSources,
      )
      // Guards against a flag column that does not line up with the other columns.
      if (ok.size != wordLengths.size) {
        return null
      }
      BatchEvaluationColumns(
        ok,
        outputPriorities,
        Array(wordLengths.size) { index -> outputMatchedInputs[index] ?: "" },
        Array(wordLengths.size) { index -> outputMatchSources[index] ?: "" },
      )
    } catch (_: Throwable) {
      null
    }
  }

  private fun arrayToJson(values: Array<String>): String {
    val array = JSONArray()
    for (value in values) {
      array.put(value)
    }
    return array.toString()
  }

  /**
   * Null or empty text gives an empty array; text that is not a JSON array throws JSONException,
   * which every caller catches.
   */
  @Throws(JSONException::class)
  private fun jsonStringArray(raw: String?): Array<String> {
    val array = JSONArray(if (raw.isNullOrEmpty()) "[]" else raw)
    return Array(array.length()) { index -> array.optString(index, "") }
  }

  @Throws(JSONException::class)
  private fun jsonIntArray(raw: String?): IntArray {
    val array = JSONArray(if (raw.isNullOrEmpty()) "[]" else raw)
    // Elements that cannot be read as numbers become 0.
    return IntArray(array.length()) { index -> array.optInt(index, 0) }
  }

  /**
   * External declarations must match the native library's symbols; a mismatch shows up at call
   * time as a link error, which the callers' Throwable catches turn into fallbacks.
   */
  @JvmStatic
  private external fun nativeSplit(
    input: String,
    syllables: Array<String>,
    multiCharInitials: Array<String>,
    singleCharInitials: Array<String>,
    fuzzyInitialChars: Array<String>,
  ): Array<String>

  @JvmStatic
  private external fun nativeSegmentPlans(
    input: String,
    syllables: Array<String>,
    maxResults: Int,
  ): Array<Array<String>>

  @JvmStatic
  private external fun nativeSort(
    wordLengths: IntArray,
    matchedInputs: Array<String>,
    freqs: IntArray,
    priorities: IntArray,
    input: String,
  ): IntArray

  @JvmStatic
  private external fun nativeEvaluate(
    word: String,
    pinyin: String,
    segments: Array<String>,
    simplePinyin: String,
    fullIndexes: IntArray,
    fullSegments: Array<String>,
    originalInput: String,
    basePriority: Int,
    syllables: Array<String>,
  ): String

  /**
   * Besides the returned per-row flags, the native side writes results into the three output
   * arrays, which must each have one slot per row.
   */
  @JvmStatic
  private external fun nativeEvaluateBatch(
    wordLengths: IntArray,
    pinyins: Array<String>,
    segments: Array<String>,
    simplePinyin: String,
    fullIndexes: IntArray,
    fullSegments: Array<String>,
    originalInput: String,
    basePriority: Int,
    syllables: Array<String>,
    outputPriorities: IntArray,
    outputMatchedInputs: Array<String?>,
    outputMatchSources: Array<String?>,
  ): BooleanArray
}
