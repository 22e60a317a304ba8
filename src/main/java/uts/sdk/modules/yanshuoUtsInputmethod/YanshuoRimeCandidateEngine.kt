/*
 * Bridges input-method lookups to a native Rime library through YanshuoRimeJni, serving digit-key
 * (T9) and full-pinyin candidates from one prepared native session. All mutable state lives in
 * this singleton and is guarded by one ReentrantLock; public entry points take the lock, and
 * helpers ending in "Locked" expect it to be held already. A query normalizes its input, checks a
 * cached on-disk ready marker, prepares lazily from the group root, calls native code, and on
 * empty or failed results climbs a recovery ladder of session rebuild and then full
 * reinitialization. Results are JSONObjects with word frequencies filled in and a "rimeStrict" tag
 * added.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.os.SystemClock
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rime 引擎桥接层。
 *
 * **T9**：`aires_t9` 表 → 原生 `nativeQuery`。
 * **全拼**：同一原生会话的 `nativeQueryPinyin`。
 *
 * 恢复语义：
 *  1. `query/queryPinyin` 结果空或 !ok → 重建会话（`nativeRecreateSession`）
 *  2. 仍失败 → invalidate 后重新 prepare（受 `reinitBudgetRemaining` 限制）
 *  3. 恢复耗尽 → `unhealthyForShow`，直到调用 `resetRecoveryBudget`
 */
object YanshuoRimeCandidateEngine {
  private const val SHARED_REL = "rime-t9/shared"
  private const val USER_REL = "rime-t9/user"
  private const val TABLE_REL = "build/aires_t9.table.bin"
  /**
   * A false ready flag is trusted for this many milliseconds before the marker file is read again;
   * a true flag stays cached until invalidate or a root change clears it.
   */
  private const val READY_FALSE_CACHE_TTL_MS = 750L
  /**
   * Set to true only after nativePrepare reports ok; cleared by invalidateLocked, by reset when no
   * session is active, and by prepare when the group root changes.
   */
  private var prepared = false
  private var pinyinAvailable = false
  private var sharedDir: File? = null
  private var userDir: File? = null
  /**
   * Holds "path:lastModified:length" of the table at prepare time; an empty value means no token,
   * so ensureTableFreshLocked will not compare it.
   */
  private var preparedTableToken: String = ""
  /**
   * Tri-state cache: null means not checked yet, so the next readiness check reads the marker file
   * whatever the timestamp.
   */
  private var resourceReady: Boolean? = null
  private var resourceReadyCheckedAtMs: Long = 0L
  private val lock = ReentrantLock()

  /** 原生 API 已确认不可用后，ensurePreparedFromDictRoot 直接返回 false。 */
  @Volatile
  private var nativeApiUnavailable = false

  /** 自动重建预算（resetRecoveryBudget 后恢复）。 */
  private var reinitBudgetRemaining = 1
  /** 置位后不再尝试恢复，直到 resetRecoveryBudget。 */
  private var unhealthyForShow = false

  private fun isNativeApiAvailable(): Boolean = YanshuoRimeJni.isAvailable()

  fun isPrepared(): Boolean = prepared

  /**
   * Reads groupRoot/_kv/t9_rime_ready; for example, content " TRUE\n" trims and lowercases to
   * "true" and counts as ready, while a missing file, an unreadable file or any other text counts
   * as not ready. The timestamp is refreshed on every path, so the false-cache window starts from
   * this read.
   */
  private fun refreshRimeResourceReadyLocked(): Boolean {
    val groupRoot = resolveGroupRoot()
    if (groupRoot == null) {
      resourceReady = false
      resourceReadyCheckedAtMs = SystemClock.elapsedRealtime()
      return false
    }
    val kv = File(File(groupRoot, "_kv"), "t9_rime_ready")
    val ready = try {
      if (kv.isFile) {
        val raw = kv.readText().trim().lowercase(Locale.ROOT)
        when (raw) {
          "1", "true", "yes" -> true
          else -> false
        }
      } else {
        false
      }
    } catch (_: Throwable) {
      false
    }
    resourceReady = ready
    resourceReadyCheckedAtMs = SystemClock.elapsedRealtime()
    return ready
  }

  /**
   * Worked example: if the marker was found false at t=1000 ms, a query at 1500 ms sees 500 < 750
   * and returns false without touching the disk, while a query at 1800 ms sees 800 and re-reads
   * the file.
   */
  private fun ensureRimeResourceReadyForQueryLocked(): Boolean {
    if (resourceReady == true) return true
    if (resourceReady == false) {
      val elapsed = SystemClock.elapsedRealtime() - resourceReadyCheckedAtMs
      if (elapsed < READY_FALSE_CACHE_TTL_MS) {
        return false
      }
    }
    return refreshRimeResourceReadyLocked()
  }

  /**
   * Prefers the root handed to prepare; otherwise it climbs two levels from sharedDir, so
   * root/rime-t9/shared yields root. It returns null before anything has been prepared.
   */
  private fun resolveGroupRoot(): File? {
    val g = groupRoot
    if (g != null) return g
    val shared = sharedDir ?: return null
    return shared.parentFile?.parentFile
  }

  /**
   * Assigned only by prepare, and never cleared by invalidate.
   */
  private var groupRoot: File? = null

  /**
   * The token changes whenever the table file's modification time or size changes, so a rebuilt
   * table is detected even at the same path.
   */
  private fun tableToken(shared: File): String {
    val table = File(shared, TABLE_REL)
    return "${table.absolutePath}:${table.lastModified()}:${table.length()}"
  }

  /** 强制下次 query 重新 prepare。 */
  fun invalidate(): JSONObject = lock.withLock {
    // The lock is held across teardown so no query can run against a half-cleared session.
    invalidateLocked()
    tagged(
      JSONObject()
        .put("ok", true)
        .put("engine", ENGINE_T9)
        .put("invalidated", true)
    )
  }

  /**
   * 重置恢复预算与 unhealthy 标记，并刷新资源就绪状态。
   * 不销毁会话。
   */
  fun resetRecoveryBudget(): JSONObject = lock.withLock {
    // Restores exactly one full reinitialization for reinitializeAndQueryLocked and lifts the
    // unhealthy block that queryWithRecoveryLocked checks.
    reinitBudgetRemaining = 1
    unhealthyForShow = false
    val ready = refreshRimeResourceReadyLocked()
    tagged(
      JSONObject()
        .put("ok", true)
        .put("engine", ENGINE_T9)
        .put("reinitBudgetRemaining", reinitBudgetRemaining)
        .put("resourceReady", ready)
    )
  }

  /**
   * Native failures are swallowed so the local reset below always runs. Clearing resourceReady
   * forces the next query to re-read the marker. sharedDir, groupRoot, the reinit budget and the
   * unhealthy flag are left as they are.
   */
  private fun invalidateLocked() {
    if (isNativeApiAvailable()) {
      try {
        YanshuoRimeJni.nativeInvalidate()
      } catch (_: Throwable) {
        // 忽略原生调用失败。
      }
    }
    prepared = false
    preparedTableToken = ""
    pinyinAvailable = false
    resourceReady = null
    resourceReadyCheckedAtMs = 0L
    YanshuoT9WordFreqTable.close()
    YanshuoT9PathTable.close()
  }

  private fun ensureWordFreqOpenedLocked() {
    val shared = sharedDir ?: return
    YanshuoT9WordFreqTable.openIfNeeded(shared)
  }

  private fun ensurePathTableOpenedLocked() {
    val shared = sharedDir ?: return
    YanshuoT9PathTable.openIfNeeded(shared)
  }

  /** 按数字串直接查 path table。 */
  fun lookupPathTable(digits: String): JSONObject = lock.withLock {
    ensurePathTableOpenedLocked()
    // Before any successful prepare sharedDir is null, so the shared directory is derived from the
    // group root and the table is opened only if its file exists; this lets lookups work without a
    // native session.
    if (sharedDir == null) {
      resolveGroupRoot()?.let { root ->
        val shared = File(root, SHARED_REL)
        if (File(shared, "build/t9-path-table.bin").isFile) {
          YanshuoT9PathTable.openIfNeeded(shared)
        }
      }
    }
    YanshuoT9PathTable.lookupJson(digits)
  }

  /**
   * Must run under the lock, because it may open the word-frequency table from sharedDir.
   */
  private fun withFreqFilled(result: JSONObject): JSONObject {
    ensureWordFreqOpenedLocked()
    return YanshuoT9WordFreqTable.fillCandidates(result)
  }

  /** 批量查询词频。 */
  fun lookupWordFreqBatch(words: JSONArray): JSONObject = lock.withLock {
    ensureWordFreqOpenedLocked()
    // Same fallback as lookupPathTable, keyed on the word-frequency file instead.
    if (sharedDir == null) {
      resolveGroupRoot()?.let { root ->
        val shared = File(root, SHARED_REL)
        if (File(shared, "build/word-freq-t9.bin").isFile) {
          YanshuoT9WordFreqTable.openIfNeeded(shared)
        }
      }
    }
    YanshuoT9WordFreqTable.lookupBatchJson(words)
  }

  /**
   * Invalidates only when a session is prepared, a token was recorded, and the table on disk now
   * differs, so the next query re-prepares against the new table.
   */
  private fun ensureTableFreshLocked() {
    val shared = sharedDir ?: return
    if (!prepared) return
    val token = tableToken(shared)
    if (preparedTableToken.isNotEmpty() && preparedTableToken != token) {
      invalidateLocked()
    }
  }

  /**
   * rimeStrict reports whether the native library is available when the result is built.
   */
  private fun tagged(result: JSONObject): JSONObject =
    result.put("rimeStrict", isNativeApiAvailable())

  /**
   * An empty string becomes "{}", which has no "ok" key, so callers reading optBoolean("ok",
   * false) treat it as failure. A null raw value throws at the !! and, like malformed JSON, ends
   * in the parse-failure object.
   */
  private fun parseNative(raw: String?): JSONObject {
    return try {
      JSONObject(raw!!.ifEmpty { "{}" })
    } catch (_: Throwable) {
      JSONObject()
        .put("ok", false)
        .put("engine", ENGINE_T9)
        .put("error", "rime_native_json_parse_failed")
        .put("candidates", JSONArray())
    }
  }

  fun prepare(groupRoot: File): JSONObject = lock.withLock {
    // Switching to a different root drops the prepared flag so prepareLocked cannot return a cache
    // hit for directories under the old root; the marker is re-read on every call either way.
    if (this.groupRoot?.absolutePath != groupRoot.absolutePath) {
      prepared = false
      resourceReady = null
      resourceReadyCheckedAtMs = 0L
    }
    this.groupRoot = groupRoot
    refreshRimeResourceReadyLocked()
    prepareLocked(groupRoot)
  }

  /**
   * Takes the lock only through prepare; a root that cannot be resolved is reported without
   * locking.
   */
  fun prepareFromDictRoot(dictRoot: File): JSONObject {
    val groupRoot = resolveGroupRoot(dictRoot) ?: return tagged(
      JSONObject()
        .put("ok", false)
        .put("engine", ENGINE_T9)
        .put("error", "rime_group_root_unresolved")
        .put("dictRoot", dictRoot.absolutePath)
    )
    return prepare(groupRoot)
  }

  fun ensurePreparedFromDictRoot(dictRoot: File): Boolean {
    // Once any prepare reports rime_api_unavailable this volatile flag short-circuits every later
    // call, and nothing in this object clears it.
    if (nativeApiUnavailable) return false
    // The freshness check runs first, so a replaced table turns prepared off and leads to a new
    // prepare below.
    lock.withLock { ensureTableFreshLocked() }
    if (prepared) return true
    val result = prepareFromDictRoot(dictRoot)
    if (result.optString("error", "") == "rime_api_unavailable") {
      nativeApiUnavailable = true
    }
    return result.optBoolean("ok", false)
  }

  /**
   * Steps run in a fixed order: table freshness, normalization, ready marker, lazy prepare, native
   * availability, recovery query, frequency fill. Empty normalized input returns ok with no
   * candidates and touches neither the marker nor native code.
   */
  fun query(input: String, limit: Int): JSONObject {
    lock.withLock {
      ensureTableFreshLocked()
      val normalized = normalizeT9Input(input)
      if (normalized.isEmpty()) {
        return tagged(JSONObject().put("ok", true).put("engine", ENGINE_T9).put("candidates", JSONArray()))
      }
      // Reported with recoveryEnabled false, so missing resources never consume the reinit budget.
      if (!ensureRimeResourceReadyForQueryLocked()) {
        return tagged(
          JSONObject()
            .put("ok", false)
            .put("engine", ENGINE_T9)
            .put("error", "rime_resources_not_ready")
            .put("candidates", JSONArray())
            .put("recoveryEnabled", false)
        )
      }
      if (!prepared) {
        val root = resolveGroupRoot()
          ?: return tagged(
            JSONObject()
              .put("ok", false)
              .put("engine", ENGINE_T9)
              .put("error", "rime_t9_not_prepared")
              .put("candidates", JSONArray())
          )
        // On failure the prepare result itself is returned with ok forced false and candidates
        // emptied, so diagnostics such as searchedPaths or loadError reach the caller.
        val prepareResult = prepareLocked(root)
        if (!prepareResult.optBoolean("ok", false)) {
          return tagged(
            prepareResult
              .put("ok", false)
              .put("engine", ENGINE_T9)
              .put("error", prepareResult.optString("error", "rime_t9_prepare_failed"))
              .put("candidates", JSONArray())
          )
        }
      }
      if (!isNativeApiAvailable()) {
        return tagged(
          JSONObject()
            .put("ok", false)
            .put("engine", ENGINE_T9)
            .put("error", "rime_api_unavailable")
            .put("loadError", YanshuoRimeJni.lastLoadError() ?: "")
            .put("candidates", JSONArray())
        )
      }
      val result = queryWithRecoveryLocked(normalized, limit, pinyin = false)
      return tagged(withFreqFilled(result))
    }
  }

  /**
   * Mirrors query, except that most unavailability cases report ok true with available false,
   * letting callers treat pinyin as absent rather than broken; a missing root and a failed prepare
   * still report ok false.
   */
  fun queryPinyin(input: String, limit: Int): JSONObject {
    lock.withLock {
      ensureTableFreshLocked()
      val normalized = normalizePinyinInput(input)
      if (normalized.isEmpty()) {
        return tagged(
          JSONObject()
            .put("ok", true)
            .put("engine", ENGINE_PINYIN)
            .put("available", false)
            .put("candidates", JSONArray())
        )
      }
      if (!ensureRimeResourceReadyForQueryLocked()) {
        return tagged(
          JSONObject()
            .put("ok", true)
            .put("engine", ENGINE_PINYIN)
            .put("available", false)
            .put("error", "rime_resources_not_ready")
            .put("candidates", JSONArray())
            .put("recoveryEnabled", false)
        )
      }
      if (!prepared) {
        val root = resolveGroupRoot()
          ?: return tagged(
            JSONObject()
              .put("ok", false)
              .put("engine", ENGINE_PINYIN)
              .put("available", false)
              .put("error", "rime_t9_not_prepared")
              .put("candidates", JSONArray())
          )
        val prepareResult = prepareLocked(root)
        if (!prepareResult.optBoolean("ok", false)) {
          return tagged(
            JSONObject()
              .put("ok", false)
              .put("engine", ENGINE_PINYIN)
              .put("available", false)
              .put("error", prepareResult.optString("error", "rime_pinyin_prepare_failed"))
              .put("candidates", JSONArray())
          )
        }
      }
      if (!isNativeApiAvailable()) {
        return tagged(
          JSONObject()
            .put("ok", true)
            .put("engine", ENGINE_PINYIN)
            .put("available", false)
            .put("error", "rime_api_unavailable")
            .put("loadError", YanshuoRimeJni.lastLoadError() ?: "")
            .put("candidates", JSONArray())
        )
      }
      // The flag cached at prepare is checked first, and native code is asked only when that flag
      // is false.
      if (!pinyinAvailable && !YanshuoRimeJni.nativePinyinAvailable()) {
        return tagged(
          JSONObject()
            .put("ok", true)
            .put("engine", ENGINE_PINYIN)
            .put("available", false)
            .put("error", "aires_pinyin_schema_unavailable")
            .put("candidates", JSONArray())
        )
      }
      val result = queryWithRecoveryLocked(normalized, limit, pinyin = true)
      return tagged(withFreqFilled(result))
    }
  }

  /**
   * The pinyin flag alone selects the JNI entry point; the raw string always goes through
   * parseNative.
   */
  private fun nativeQuery(input: String, limit: Int, pinyin: Boolean): JSONObject {
    val raw =
      if (pinyin) YanshuoRimeJni.nativeQueryPinyin(input, limit)
      else YanshuoRimeJni.nativeQuery(input, limit)
    return parseNative(raw)
  }

  /**
   * 分层恢复：recreate_session → reinitialize（有预算）→ unhealthy。
   * T9 与 pinyin 共用同一逻辑。
   */
  private fun queryWithRecoveryLocked(
    input: String,
    limit: Int,
    pinyin: Boolean,
  ): JSONObject {
    val engine = if (pinyin) ENGINE_PINYIN else ENGINE_T9
    // A fixed probe input queried with limit 1 separates "the user's input has no matches" from
    // "the session is broken".
    val probeInput = if (pinyin) "ni" else "66"
    val first = nativeQuery(input, limit, pinyin)
    // Success means ok plus at least one candidate; anything else enters recovery.
    if (first.optBoolean("ok", false) && (first.optJSONArray("candidates")?.length() ?: 0) > 0) {
      return first
    }
    // Once the unhealthy flag is set, empty or failed results come back as failures without any
    // recovery attempt.
    if (unhealthyForShow) {
      return JSONObject()
        .put("ok", false)
        .put("engine", engine)
        .put("error", "rime_unhealthy_for_show")
        .put("candidates", JSONArray())
        .put("recoverySkipped", true)
    }
    val firstError = first.optString("error", "")
    // An ok but empty result is checked with the probe: if the probe finds candidates the session
    // is healthy and the empty first result is returned unchanged.
    if (first.optBoolean("ok", false)) {
      val probe = nativeQuery(probeInput, 1, pinyin)
      if (probe.optBoolean("ok", false) && (probe.optJSONArray("candidates")?.length() ?: 0) > 0) {
        return first
      }
      val probeError = probe.optString("error", "rime_health_probe_empty")
      return recreateSessionThenReinitLocked(
        input = input,
        limit = limit,
        pinyin = pinyin,
        engine = engine,
        probeInput = probeInput,
        initialError = probeError,
      )
    }
    // A result without ok skips the probe and goes straight to a session rebuild, carrying the
    // native error.
    return recreateSessionThenReinitLocked(
      input = input,
      limit = limit,
      pinyin = pinyin,
      engine = engine,
      probeInput = probeInput,
      initialError = firstError,
    )
  }

  /**
   * Rebuilds only the native session; if that succeeds and the probe then finds candidates, the
   * user's query is re-run and marked with sessionRebuilt and recoveredFrom. A failed rebuild or
   * an empty probe falls through to a full reinitialization with the newer error.
   */
  private fun recreateSessionThenReinitLocked(
    input: String,
    limit: Int,
    pinyin: Boolean,
    engine: String,
    probeInput: String,
    initialError: String,
  ): JSONObject {
    val recreate = parseNative(YanshuoRimeJni.nativeRecreateSession(pinyin))
    if (recreate.optBoolean("ok", false)) {
      // A successful pinyin rebuild re-enables the cached pinyin flag that queryPinyin checks.
      if (pinyin) pinyinAvailable = true
      val probe = nativeQuery(probeInput, 1, pinyin)
      if (probe.optBoolean("ok", false) && (probe.optJSONArray("candidates")?.length() ?: 0) > 0) {
        return nativeQuery(input, limit, pinyin).put("sessionRebuilt", true).put(
          "recoveredFrom",
          initialError.ifEmpty { "rime_health_probe_failed" },
        )
      }
      val afterRecreateError =
        probe.optString("error", "rime_health_probe_empty_after_session_rebuild")
      return reinitializeAndQueryLocked(
        input = input,
        limit = limit,
        pinyin = pinyin,
        engine = engine,
        probeInput = probeInput,
        initialError = afterRecreateError,
      )
    }
    val recreateError = recreate.optString("error", "rime_session_recreate_failed")
    return reinitializeAndQueryLocked(
      input = input,
      limit = limit,
      pinyin = pinyin,
      engine = engine,
      probeInput = probeInput,
      initialError = recreateError,
    )
  }

  /**
   * With a budget of one, the first escalation lowers it from 1 to 0 and reinitializes; the next
   * escalation finds 0, sets unhealthy and fails. Every failing exit here sets unhealthyForShow,
   * so later queries skip recovery until resetRecoveryBudget.
   */
  private fun reinitializeAndQueryLocked(
    input: String,
    limit: Int,
    pinyin: Boolean,
    engine: String,
    probeInput: String,
    initialError: String,
  ): JSONObject {
    if (reinitBudgetRemaining <= 0) {
      unhealthyForShow = true
      return JSONObject()
        .put("ok", false)
        .put("engine", engine)
        .put("error", initialError.ifEmpty { "rime_reinit_budget_exhausted" })
        .put("candidates", JSONArray())
        .put("recoveryAttempted", true)
        .put("reinitBudgetExhausted", true)
    }
    reinitBudgetRemaining -= 1
    val root = resolveGroupRoot()
    invalidateLocked()
    if (root == null) {
      unhealthyForShow = true
      return JSONObject()
        .put("ok", false)
        .put("engine", engine)
        .put("error", "rime_group_root_unresolved")
        .put("candidates", JSONArray())
        .put("recoveryAttempted", true)
    }
    // This local value is the prepare result, not the prepared field.
    val prepared = prepareLocked(root)
    if (!prepared.optBoolean("ok", false)) {
      unhealthyForShow = true
      return JSONObject()
        .put("ok", false)
        .put("engine", engine)
        .put(
          "error",
          prepared.optString("error", "rime_reinitialize_failed")
            .ifEmpty { "rime_unhealthy_after_recovery" },
        )
        .put("candidates", JSONArray())
        .put("recoveryAttempted", true)
    }
    // After reinitialization the probe must find candidates, otherwise the engine is marked
    // unhealthy.
    val probe = nativeQuery(probeInput, 1, pinyin)
    if (!probe.optBoolean("ok", false) || (probe.optJSONArray("candidates")?.length() ?: 0) <= 0) {
      unhealthyForShow = true
      return JSONObject()
        .put("ok", false)
        .put("engine", engine)
        .put(
          "error",
          probe.optString("error", "rime_health_probe_empty_after_reinitialize")
            .ifEmpty { "rime_unhealthy_after_recovery" },
        )
        .put("candidates", JSONArray())
        .put("recoveryAttempted", true)
    }
    // Only the probe gates success, so the user's query is returned even when it yields no
    // candidates itself.
    return nativeQuery(input, limit, pinyin).put("rimeReinitialized", true).put(
      "recoveredFrom",
      initialError.ifEmpty { "rime_session_rebuild_failed" },
    )
  }

  fun reset(): JSONObject {
    lock.withLock {
      // Without native code or without a prepared session only the local flags are cleared;
      // otherwise the native reset result is returned and the prepared flag is kept.
      if (!isNativeApiAvailable() || !prepared) {
        prepared = false
        preparedTableToken = ""
        pinyinAvailable = false
        return tagged(JSONObject().put("ok", true).put("engine", ENGINE_T9))
      }
      return tagged(parseNative(YanshuoRimeJni.nativeReset()))
    }
  }

  private fun prepareLocked(groupRoot: File): JSONObject {
    ensureTableFreshLocked()
    val cachedShared = sharedDir
    // A cache hit reopens both tables, since they may have been closed independently of the
    // prepared flag.
    if (prepared && cachedShared != null) {
      YanshuoT9WordFreqTable.openIfNeeded(cachedShared)
      YanshuoT9PathTable.openIfNeeded(cachedShared)
      return tagged(JSONObject().put("ok", true).put("engine", ENGINE_T9).put("cacheHit", true))
    }
    val candidates = listOf(
      File(groupRoot, SHARED_REL),
      File(groupRoot, "RimeT9.bundle/shared"),
      File(groupRoot, "rime/shared"),
    )
    // The first candidate directory that contains the table wins; when none does, all three
    // searched paths are reported.
    val shared = candidates.firstOrNull { File(it, TABLE_REL).isFile }
      ?: return tagged(
        JSONObject()
          .put("ok", false)
          .put("engine", ENGINE_T9)
          .put("error", "rime_t9_resources_not_found")
          .put("searchedPaths", JSONArray().apply { candidates.forEach { put(it.absolutePath) } })
      )
    if (!isNativeApiAvailable()) {
      // Directories are recorded even though preparation fails, so the path and word-frequency
      // lookups can still open their tables from sharedDir.
      this.sharedDir = shared
      this.userDir = File(groupRoot, USER_REL)
      prepared = false
      pinyinAvailable = false
      return tagged(
        JSONObject()
          .put("ok", false)
          .put("engine", ENGINE_T9)
          .put("error", "rime_api_unavailable")
          .put("loadError", YanshuoRimeJni.lastLoadError() ?: "")
          .put("sharedDir", shared.absolutePath)
          .put("userDir", userDir!!.absolutePath)
          .put("tableFound", true)
      )
    }
    val user = File(groupRoot, USER_REL)
    if (!user.exists() && !user.mkdirs()) {
      return tagged(
        JSONObject()
          .put("ok", false)
          .put("engine", ENGINE_T9)
          .put("error", "rime_user_dir_create_failed")
          .put("userDir", user.absolutePath)
      )
    }
    val nativePrepare =
      parseNative(YanshuoRimeJni.nativePrepare(shared.absolutePath, user.absolutePath))
    // A native failure leaves sharedDir and userDir from any earlier prepare unchanged.
    if (!nativePrepare.optBoolean("ok", false)) {
      prepared = false
      pinyinAvailable = false
      return tagged(
        nativePrepare
          .put("sharedDir", shared.absolutePath)
          .put("userDir", user.absolutePath)
      )
    }
    // State is committed only after native success, and the token is taken now so a later table
    // replacement can be detected.
    this.sharedDir = shared
    this.userDir = user
    prepared = true
    preparedTableToken = tableToken(shared)
    // Pinyin counts as available if either the prepare result or a direct native check says so.
    pinyinAvailable =
      nativePrepare.optBoolean("pinyinAvailable", false) || YanshuoRimeJni.nativePinyinAvailable()
    YanshuoT9WordFreqTable.openIfNeeded(shared)
    YanshuoT9PathTable.openIfNeeded(shared)
    return tagged(
      nativePrepare
        .put("sharedDir", shared.absolutePath)
        .put("userDir", user.absolutePath)
        .put("pinyinAvailable", pinyinAvailable)
    )
  }

  private const val ENGINE_T9 = "rime_t9"
  private const val ENGINE_PINYIN = "rime_pinyin"
  private const val READY_KEY = "t9_rime_ready"

  /**
   * Walks up to six directories, starting with dictRoot itself, looking for
   * rime-t9/shared/build/aires_t9.table.bin; with the table under /g, a dictRoot of
   * /g/keyboard/dict checks dict, then keyboard, then /g and returns /g. Failing that, it falls
   * back on folder names without checking for the table, leaving prepare to report missing
   * resources.
   */
  internal fun resolveGroupRoot(dictRoot: File): File? {
    var cursor: File? = dictRoot.absoluteFile
    repeat(6) {
      // When a parent is null the remaining iterations return at once, ending the climb at the
      // filesystem root.
      val current = cursor ?: return@repeat
      if (File(current, "$SHARED_REL/$TABLE_REL").isFile) return current
      cursor = current.parentFile
    }
    val absoluteDict = dictRoot.absoluteFile
    // For example, /g/keyboard/static/dict and /g/keyboard/dict both map to /g, and any other
    // layout falls back to the grandparent of dictRoot.
    if (absoluteDict.name == "dict") {
      val parent = absoluteDict.parentFile ?: return null
      when (parent.name) {
        "keyboard" -> return parent.parentFile
        "static" -> {
          val grandParent = parent.parentFile
          if (grandParent?.name == "keyboard") return grandParent.parentFile
        }
      }
    }
    return absoluteDict.parentFile?.parentFile
  }

  /** T9 输入：只保留数字 1-9、小写字母与 `'`。 */
  private fun normalizeT9Input(input: String): String {
    val sb = StringBuilder(input.length)
    // Lowercasing happens first, so "6A4-0" becomes "6a4": the hyphen and the digit 0 are dropped.
    for (ch in input.lowercase(Locale.ROOT)) {
      if (ch in '1'..'9' || ch in 'a'..'z' || ch == '\'') sb.append(ch)
    }
    return sb.toString()
  }

  /** 全拼输入：只保留小写字母与音节分隔符 `'`。 */
  private fun normalizePinyinInput(input: String): String {
    val sb = StringBuilder(input.length)
    // Digits are dropped here, so "Ni'Hao 2" becomes "ni'hao".
    for (ch in input.lowercase(Locale.ROOT)) {
      if (ch in 'a'..'z' || ch == '\'') sb.append(ch)
    }
    return sb.toString()
  }
}
