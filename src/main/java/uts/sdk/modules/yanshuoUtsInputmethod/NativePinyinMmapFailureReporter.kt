/*
 * Collects BinarySlice mmap failures. report logs a warning, queues a timestamped JSON entry and
 * also appends the event to the boot trace. attachAndDrain moves the queued entries onto a
 * caller's object and empties the queue. Both methods take the same lock, so an entry added during
 * a drain lands in either that batch or the next one.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * BinarySlice mmap 失败上报。
 *
 * 失败事件打到 `YanshuoKeyboardPerf` 标签，上层通过 [attachAndDrain] 取走待上报数组。
 */
object NativePinyinMmapFailureReporter {

    private val lock = Object()
    private val pending = mutableListOf<JSONObject>()
    /**
     * With a cap of 30, the 31st entry pushes out the oldest, so a burst keeps only the newest 30.
     */
    private const val MAX_PENDING = 30

    @Throws(JSONException::class)
    fun report(label: String, fileBytes: Long, path: String, reason: String = "mmap_failed_skip_heap") {
        Log.w("YanshuoKeyboardPerf", "BinarySlice mmap failed label=$label reason=$reason fileBytes=$fileBytes path=$path")
        val entry = JSONObject()
            .put("label", label)
            .put("reason", reason)
            .put("fileBytes", fileBytes)
            .put("path", path)
            .put("time", System.currentTimeMillis())
        synchronized(lock) {
            pending.add(entry)
            // 上限兜底：极端频繁 mmap 失败时避免内存增长。
            while (pending.size > MAX_PENDING) pending.removeAt(0)
        }
        // Any boot-trace failure is swallowed, so it cannot escape report or undo the entry
        // already queued.
        try {
            YanshuoKeyboardBootTrace.append("nativePinyinMmapFailed", JSONObject()
                .put("label", label)
                .put("reason", reason)
                .put("fileBytes", fileBytes)
                .put("path", path))
        } catch (e: Throwable) {}
    }

    /** 把当前待上报队列挂到 [target]['mmapFailures']，并清空队列。空时不写字段。 */
    @Throws(JSONException::class)
    fun attachAndDrain(target: JSONObject): JSONObject {
        val array: JSONArray
        synchronized(lock) {
            array = JSONArray()
            for (one in pending) array.put(one)
            pending.clear()
        }
        if (array.length() > 0) target.put("mmapFailures", array)
        return target
    }
}
