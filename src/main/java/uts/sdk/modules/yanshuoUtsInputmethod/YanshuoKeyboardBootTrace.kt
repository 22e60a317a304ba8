/*
 * Records a lightweight trace of one keyboard boot session at a time, with native stages and H5
 * stages kept in two capped in-memory lists of timestamped entries. A session that ends before
 * markPageReady is called is saved to SharedPreferences as a failed session, newest first. A
 * session ends when startNewSession or finalizeIfNeeded runs. The saved record also holds the load
 * source and entry set by markLoadContext. snapshot returns the live lists plus the stored
 * failures, and clearFailedSessions removes stored failures by id. Every public method
 * synchronizes on this object.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 键盘启动链路轻量日志：记录当前会话的原生与 H5 阶段，
 * 未标记页面就绪即结束的会话会保存为失败会话。
 */
object YanshuoKeyboardBootTrace {
  private const val PREF_NAME = "yanshuo_inputmethod"
  private const val FAILED_SESSIONS_KEY = "keyboard_boot_trace_failed_sessions"
  /**
   * Caps: native entries keep the newest 80, H5 entries keep the newest 40, and stored failed
   * sessions keep the newest 10.
   */
  private const val MAX_ENTRIES = 80
  private const val MAX_H5_ENTRIES = 40
  private const val MAX_FAILED = 10

  /**
   * Once true, finalizing the session does nothing, so a session that reached page ready is never
   * stored as failed.
   */
  @Volatile
  private var pageReadySeen = false
  @Volatile
  private var sessionId: String = ""
  private val entries: MutableList<JSONObject> = mutableListOf()
  private val h5Entries: MutableList<JSONObject> = mutableListOf()
  @Volatile
  private var currentPackageSource: String = ""
  @Volatile
  private var currentPackageEntry: String = ""
  /**
   * SimpleDateFormat is not thread-safe; it is only reached through nowIso from synchronized
   * callers.
   */
  private val iso8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  @Synchronized
  fun startNewSession(context: Context) {
    // Runs before the reset so that an unready previous session is stored under its own id and
    // entries.
    finalizeCurrentSessionIfNeeded(context, "interrupted_by_new_session")
    sessionId = newSessionId()
    entries.clear()
    h5Entries.clear()
    pageReadySeen = false
    currentPackageSource = ""
    currentPackageEntry = ""
    appendLocked("sessionStart", JSONObject())
  }

  @Synchronized
  fun append(stage: String, metadata: JSONObject = JSONObject()) {
    ensureSession()
    appendLocked(stage, metadata)
  }

  @Synchronized
  fun appendH5(stage: String, metadata: JSONObject = JSONObject()) {
    if (sessionId.isEmpty()) {
      return
    }
    h5Entries.add(
      JSONObject()
        .put("time", nowIso())
        .put("stage", stage)
        .put("metadata", metadata)
    )
    if (h5Entries.size > MAX_H5_ENTRIES) {
      // Drops the oldest items; for example, at 41 entries subList(0, 1) removes index 0, keeping
      // the newest 40.
      h5Entries.subList(0, h5Entries.size - MAX_H5_ENTRIES).clear()
    }
  }

  @Synchronized
  fun markLoadContext(source: String, entry: String) {
    currentPackageSource = source
    currentPackageEntry = entry
  }

  @Synchronized
  fun markPageReady() {
    pageReadySeen = true
  }

  @Synchronized
  fun snapshot(context: Context): JSONObject {
    val native = JSONArray()
    for (item in entries) {
      native.put(item)
    }
    val h5 = JSONArray()
    for (item in h5Entries) {
      h5.put(item)
    }
    val failed = JSONArray()
    for (session in loadFailedSessions(context)) {
      failed.put(session)
    }
    return JSONObject()
      .put("sessionId", sessionId)
      .put("entries", native)
      .put("h5Entries", h5)
      .put("failedSessions", failed)
  }

  @Synchronized
  fun finalizeIfNeeded(context: Context, reason: String) {
    finalizeCurrentSessionIfNeeded(context, reason)
  }

  @Synchronized
  fun clearFailedSessions(context: Context, sessionIds: List<String>) {
    // Empty ids are ignored, and when nothing is left to match the stored data is not rewritten.
    val ids = sessionIds.filter { it.isNotEmpty() }.toSet()
    if (ids.isEmpty()) {
      return
    }
    val remaining = loadFailedSessions(context).filterNot { session ->
      ids.contains(session.optString("sessionId", ""))
    }
    saveFailedSessions(context, remaining)
  }

  private fun ensureSession() {
    if (sessionId.isEmpty()) {
      sessionId = newSessionId()
    }
  }

  private fun appendLocked(stage: String, metadata: JSONObject) {
    entries.add(
      JSONObject()
        .put("time", nowIso())
        .put("stage", stage)
        .put("metadata", metadata)
    )
    if (entries.size > MAX_ENTRIES) {
      entries.subList(0, entries.size - MAX_ENTRIES).clear()
    }
  }

  private fun finalizeCurrentSessionIfNeeded(context: Context, reason: String) {
    if (sessionId.isEmpty() || pageReadySeen) {
      return
    }
    val failed = loadFailedSessions(context).toMutableList()
    // Inserted at index 0 so the list runs newest first; trimming from index 10 then drops the
    // oldest.
    failed.add(
      0,
      JSONObject()
        .put("sessionId", sessionId)
        .put("reason", reason)
        .put("time", nowIso())
        .put("source", currentPackageSource)
        .put("entry", currentPackageEntry)
        .put("entries", JSONArray(entries))
        .put("h5Entries", JSONArray(h5Entries))
    )
    if (failed.size > MAX_FAILED) {
      failed.subList(MAX_FAILED, failed.size).clear()
    }
    saveFailedSessions(context, failed)
    // Clearing the id ends the session; the next append creates a fresh one without a sessionStart
    // entry.
    sessionId = ""
    entries.clear()
    h5Entries.clear()
    pageReadySeen = false
    currentPackageSource = ""
    currentPackageEntry = ""
  }

  private fun loadFailedSessions(context: Context): List<JSONObject> {
    val raw = prefs(context).getString(FAILED_SESSIONS_KEY, null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      val list = mutableListOf<JSONObject>()
      for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i)
        if (item != null) {
          list.add(item)
        }
      }
      list
    } catch (_: Exception) {
      emptyList()
    }
  }

  private fun saveFailedSessions(context: Context, sessions: List<JSONObject>) {
    val arr = JSONArray()
    for (session in sessions.take(MAX_FAILED)) {
      arr.put(session)
    }
    prefs(context).edit().putString(FAILED_SESSIONS_KEY, arr.toString()).apply()
  }

  private fun prefs(context: Context): SharedPreferences {
    return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
  }

  private fun newSessionId(): String {
    // The id is boot_, then the current epoch milliseconds, then the first 8 characters of a
    // random UUID.
    return "boot_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
  }

  private fun nowIso(): String = iso8601.format(Date())
}
