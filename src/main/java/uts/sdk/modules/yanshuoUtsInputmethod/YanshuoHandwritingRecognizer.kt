/*
 * Recognizes one handwritten character from a flat stroke array with a TensorFlow Lite model and a
 * line-per-class dictionary read from app assets. ensureLoaded lazily builds the interpreter,
 * dictionary and reusable input and output buffers, and records a load failure that blocks retries
 * for two seconds unless forced. recognize renders the strokes into a 64x64 RGB float image and
 * runs the model into one score row. It then maps the highest scores to dictionary entries that
 * contain a digit or a CJK ideograph. Results and errors come back as JSONObjects with ok,
 * candidates and error or cost fields, and releaseModel clears every piece of shared state.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.tensorflow.lite.Interpreter

object YanshuoHandwritingRecognizer {
    private const val TAG = "YanshuoKeyboard"
    private const val MODEL_ASSET = "rime/handwriting-native/HandwritingRecognizer.tflite"
    private const val DICT_ASSET = "rime/handwriting/dict.txt"
    /**
     * CANVAS is the side of the square model image in pixels, and CLASSES is the length of the
     * single output score row that dictionary entries index into by position.
     */
    private const val CANVAS = 64
    private const val CHANNELS = 3
    private const val CLASSES = 3952
    private const val LOAD_RETRY_COOLDOWN_MS = 2000L

    /**
     * The lock guards every mutable field below, and the shared buffers make each inference run
     * while holding it.
     */
    private val lock = ReentrantLock()
    private var interpreter: Interpreter? = null
    private var dict: List<String> = emptyList()
    private var loadError: String? = null
    private var lastLoadFailAtMs: Long = 0L
    private var inputBuffer: ByteBuffer? = null
    private var outputBuffer: Array<FloatArray>? = null

    /**
     * isEnd marks the last point of a stroke, so no segment is drawn from it to the next point.
     */
    private data class StrokePoint(val x: Float, val y: Float, val isEnd: Boolean)

    /**
     * The first attempt honours the failure cooldown and may return a cached error; the second
     * passes force=true so a real load is tried once more.
     */
    fun prepare(context: Context): JSONObject {
        val first = ensureLoaded(context, false)
        if (first.optBoolean("ok", false)) {
            return first
        }
        Log.w(TAG, "[kb-handwriting] native prepare retry once error=" + first.optString("error"))
        return ensureLoaded(context, true)
    }

    fun recognize(context: Context, strokeData: JSONArray, limit: Int): JSONObject {
        val start = System.nanoTime()
        val load = ensureLoaded(context)
        if (!load.optBoolean("ok", false)) {
            return JSONObject()
                .put("ok", false)
                .put("candidates", JSONArray())
                .put("error", load.optString("error", "handwriting_native_model_unavailable"))
        }
        // Each point takes three numbers, so fewer than six values cannot form two points and
        // nothing could be drawn; this returns success with no candidates and skips inference.
        if (strokeData.length() < 6) {
            return JSONObject()
                .put("ok", true)
                .put("candidates", JSONArray())
                .put("native", true)
                .put("costMs", 0)
        }
        return try {
            val input = renderInput(strokeData)
            // Filling, running and reading all happen under the lock because inputBuffer and
            // outputBuffer are reused across calls.
            lock.withLock {
                val interp = interpreter ?: throw IllegalStateException("handwriting_native_model_unavailable")
                val inBuf = inputBuffer ?: throw IllegalStateException("handwriting_native_input_missing")
                val outArr = outputBuffer ?: throw IllegalStateException("handwriting_native_output_missing")
                // asFloatBuffer views bytes from the buffer's current position, so rewinding first
                // makes the image start at byte 0.
                inBuf.rewind()
                inBuf.asFloatBuffer().put(input)
                inBuf.rewind()
                interp.run(inBuf, outArr)
                // The requested count is clamped to 1..20, so limit 0 gives 1 and limit 50 gives
                // 20.
                val candidates = topCandidates(outArr[0], max(1, min(limit, 20)))
                // The cost counts rendering and lock waiting too, because it is measured from
                // method entry, in fractional milliseconds.
                val costMs = (System.nanoTime() - start) / 1_000_000.0
                val result = JSONArray()
                for (c in candidates) result.put(c)
                Log.i(TAG, "[kb-handwriting] native candidates=" + result)
                JSONObject()
                    .put("ok", true)
                    .put("candidates", result)
                    .put("native", true)
                    .put("costMs", costMs)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[kb-handwriting-error] native infer failed", e)
            JSONObject()
                .put("ok", false)
                .put("candidates", JSONArray())
                .put("error", "handwriting_native_infer_failed:" + (e.message ?: "unknown"))
        }
    }

    /**
     * Clearing loadError and the failure time as well lets the next call load at once, with no
     * cooldown.
     */
    fun releaseModel() {
        lock.withLock {
            interpreter?.close()
            interpreter = null
            dict = emptyList()
            loadError = null
            lastLoadFailAtMs = 0L
            inputBuffer = null
            outputBuffer = null
        }
    }

    /**
     * Returns a cached success only when both the interpreter and a non-empty dictionary exist.
     * After a failure at time t, a non-forced call at t+1500 ms gets the stored error back, while
     * one at t+2500 ms clears it and reloads.
     */
    private fun ensureLoaded(context: Context, force: Boolean = false): JSONObject {
        lock.withLock {
            if (interpreter != null && dict.isNotEmpty()) {
                return JSONObject()
                    .put("ok", true)
                    .put("cacheHit", true)
                    .put("dictSize", dict.size)
            }
            val error = loadError
            if (error != null) {
                val elapsed = System.currentTimeMillis() - lastLoadFailAtMs
                if (!force && elapsed < LOAD_RETRY_COOLDOWN_MS) {
                    return JSONObject().put("ok", false).put("error", error)
                }
                loadError = null
                Log.i(TAG, "[kb-handwriting] native load retry force=" + force + " after " + elapsed + "ms")
            }
        }
        // Asset reading and interpreter creation run outside the lock, and the new objects are
        // swapped in under it, closing any earlier interpreter.
        return try {
            val modelBuffer = loadModelBuffer(context)
            // Empty lines are dropped, so class index i maps to the i-th non-empty line of the
            // dictionary.
            val loadedDict = context.assets.open(DICT_ASSET).bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.filter { it.isNotEmpty() }.toList()
            }
            if (loadedDict.isEmpty()) {
                return failLoad("handwriting_native_dict_missing")
            }
            val options = Interpreter.Options().apply { setNumThreads(2) }
            val nextInterpreter = Interpreter(modelBuffer, options)
            // 64*64*3 floats at 4 bytes each is 49152 bytes, in native byte order to match how
            // floats are written into it.
            val nextInputBuffer = ByteBuffer.allocateDirect(CANVAS * CANVAS * CHANNELS * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
            // One row of CLASSES scores, shaped as a batch of one for interpreter output.
            val nextOutputBuffer = arrayOf(FloatArray(CLASSES))
            lock.withLock {
                interpreter?.close()
                interpreter = nextInterpreter
                dict = loadedDict
                loadError = null
                inputBuffer = nextInputBuffer
                outputBuffer = nextOutputBuffer
            }
            Log.i(TAG, "[kb-handwriting] native model ready dict=" + loadedDict.size)
            JSONObject()
                .put("ok", true)
                .put("cacheHit", false)
                .put("dictSize", loadedDict.size)
        } catch (e: Exception) {
            // Every load exception passes through here, so it sets the cooldown timestamp like a
            // missing dictionary does.
            loadFailed(e)
        }
    }

    private fun loadFailed(e: Exception): JSONObject {
        Log.e(TAG, "[kb-handwriting-error] native load failed", e)
        val msg = e.message ?: "unknown"
        // A missing file, the missing-model marker or the asset path in the message is reported as
        // model_missing; anything else keeps its message after a load_failed prefix.
        val errorText = if (e is FileNotFoundException ||
            msg.contains("handwriting_native_model_missing") ||
            msg.contains(MODEL_ASSET)
        ) {
            "handwriting_native_model_missing"
        } else {
            "handwriting_native_load_failed:" + msg
        }
        return failLoad(errorText)
    }

    /**
     * Stamping the failure time starts the retry cooldown, and clearing the interpreter and
     * dictionary makes ensureLoaded's cache check fail.
     */
    private fun failLoad(errorText: String): JSONObject {
        lock.withLock {
            loadError = errorText
            lastLoadFailAtMs = System.currentTimeMillis()
            interpreter?.close()
            interpreter = null
            dict = emptyList()
            inputBuffer = null
            outputBuffer = null
        }
        return JSONObject().put("ok", false).put("error", errorText)
    }

    /**
     * Maps the model straight from the APK when the asset can be opened as a file descriptor; if
     * that throws, it maps a copy kept in filesDir.
     */
    private fun loadModelBuffer(context: Context): MappedByteBuffer {
        try {
            context.assets.openFd(MODEL_ASSET).use { fd ->
                FileInputStream(fd.fileDescriptor).use { input ->
                    val channel = input.channel
                    return channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
                }
            }
        } catch (e: Exception) {
            // Fall back to a copy of the model in the files directory.
        }

        val cacheModel = File(context.filesDir, "HandwritingRecognizer.tflite")
        val versionFile = File(context.filesDir, "HandwritingRecognizer.version")
        val versionText = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            // The key joins versionCode and lastUpdateTime, so an app update or reinstall
            // invalidates the copy; if package info cannot be read, the key depends only on the
            // package name.
            versionCode.toString() + ":" + packageInfo.lastUpdateTime.toString()
        } catch (e: Exception) {
            "unknown:" + context.packageName
        }
        val cachedVersion = try {
            versionFile.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
        // Recopies when the copy is missing or empty, or the stored key differs; an unreadable
        // version file always counts as different, since the key always contains a colon.
        if (!cacheModel.exists() || cacheModel.length() == 0L || cachedVersion != versionText) {
            // Copying to a temporary name and then renaming keeps a partial copy from sitting
            // under the real name, and writing the version file last means an interruption forces
            // another copy.
            val tmpFile = File(context.filesDir, "HandwritingRecognizer.tflite.tmp")
            context.assets.open(MODEL_ASSET).use { input ->
                FileOutputStream(tmpFile).use { output ->
                    input.copyTo(output)
                }
            }
            if (cacheModel.exists() && !cacheModel.delete()) {
                tmpFile.delete()
                throw IOException("handwriting_native_cache_replace_failed")
            }
            if (!tmpFile.renameTo(cacheModel)) {
                tmpFile.delete()
                throw IOException("handwriting_native_cache_move_failed")
            }
            versionFile.writeText(versionText, Charsets.UTF_8)
        }
        if (!cacheModel.exists() || cacheModel.length() == 0L) {
            throw FileNotFoundException("handwriting_native_model_missing")
        }
        FileInputStream(cacheModel).use { input ->
            return input.channel.map(FileChannel.MapMode.READ_ONLY, 0L, cacheModel.length())
        }
    }

    private fun renderInput(strokeData: JSONArray): FloatArray {
        val points = mutableListOf<StrokePoint>()
        var index = 0
        // Values are read as (x, y, endFlag) triples, and trailing values that don't fill a triple
        // are ignored, so 7 values give 2 points. Only an end flag of exactly 1.0 ends a stroke.
        while (index + 2 < strokeData.length()) {
            points.add(
                StrokePoint(
                    strokeData.optDouble(index, 0.0).toFloat(),
                    strokeData.optDouble(index + 1, 0.0).toFloat(),
                    strokeData.optDouble(index + 2, 0.0) == 1.0
                )
            )
            index += 3
        }
        if (points.isEmpty()) throw IllegalArgumentException("empty_strokes")
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (p in points) {
            minX = min(minX, p.x)
            minY = min(minY, p.y)
            maxX = max(maxX, p.x)
            maxY = max(maxY, p.y)
        }
        // A floor of 1 keeps the scale finite for a single dot or a perfectly horizontal or
        // vertical line.
        val width = max(maxX - minX, 1f)
        val height = max(maxY - minY, 1f)
        val centerX = (minX + maxX) / 2f
        val centerY = (minY + maxY) / 2f
        // One scale for both axes keeps the aspect ratio and fits the longer side into 57.6 px. A
        // 200x100 box gives min(0.288, 0.576) = 0.288, so it is drawn 57.6 by 28.8 px.
        val scale = min((CANVAS * 0.9f) / width, (CANVAS * 0.9f) / height)
        val bitmap = Bitmap.createBitmap(CANVAS, CANVAS, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        var prev: StrokePoint? = null
        for (p in points) {
            // Puts the bounding-box centre at canvas point (32, 32).
            val x = CANVAS / 2f + (p.x - centerX) * scale
            val y = CANVAS / 2f + (p.y - centerY) * scale
            val prevPoint = prev
            // Segments join consecutive points within a stroke only, so a one-point stroke draws
            // nothing.
            if (prevPoint != null && !prevPoint.isEnd) {
                val prevX = CANVAS / 2f + (prevPoint.x - centerX) * scale
                val prevY = CANVAS / 2f + (prevPoint.y - centerY) * scale
                canvas.drawLine(prevX, prevY, x, y, paint)
            }
            prev = p
        }
        val pixels = IntArray(CANVAS * CANVAS)
        bitmap.getPixels(pixels, 0, CANVAS, 0, 0, CANVAS, CANVAS)
        bitmap.recycle()
        val out = FloatArray(CANVAS * CANVAS * CHANNELS)
        var offset = 0
        // Unpacks each ARGB pixel into R, G and B in 0..1 and drops alpha, interleaved per pixel
        // in row-major order. The white background becomes 1.0 and the black ink is near 0.
        for (pixel in pixels) {
            val r = ((pixel shr 16) and 0xFF).toFloat() / 255f
            val g = ((pixel shr 8) and 0xFF).toFloat() / 255f
            val b = (pixel and 0xFF).toFloat() / 255f
            out[offset++] = r
            out[offset++] = g
            out[offset++] = b
        }
        return out
    }

    /**
     * Keeps a list of the best limit (index, score) pairs, sorted descending once full, so the
     * last entry is the weakest and a strictly higher score replaces it. With limit 3, scores
     * [0.1, 0.5, 0.3, 0.4] fill as [1, 2, 0], then 0.4 replaces index 0 to give [1, 3, 2]; ties
     * keep the earlier index.
     */
    private fun topCandidates(scores: FloatArray, limit: Int): List<String> {
        val top = ArrayList<Pair<Int, Float>>(limit)
        for (i in scores.indices) {
            val score = scores[i]
            if (top.size < limit) {
                top.add(i to score)
                if (top.size == limit) top.sortByDescending { it.second }
            } else if (score > top.last().second) {
                top[top.lastIndex] = i to score
                top.sortByDescending { it.second }
            }
        }
        // With fewer scores than limit the list never filled and was never sorted, so it is sorted
        // here.
        if (top.size < limit) {
            top.sortByDescending { it.second }
        }
        // Reads the dictionary under the lock; if releaseModel has emptied it meanwhile, every
        // index is out of range and nothing is returned.
        val localDict = lock.withLock { dict }
        val out = ArrayList<String>(limit)
        for ((index, _) in top) {
            if (index in localDict.indices) {
                val candidate = localDict[index]
                // Rejected entries are not replaced by lower-ranked ones, so fewer than limit
                // candidates can come back.
                if (isAllowedHandwritingGlyph(candidate)) {
                    out.add(candidate)
                }
            }
            if (out.size >= limit) break
        }
        return out
    }

    /**
     * Accepts an entry if any character is an ASCII digit or falls in 0x3400–0x9FFF or
     * 0xF900–0xFAFF, ranges that hold the CJK Unified Ideographs (with Extension A) and the
     * Compatibility Ideographs. One such character is enough, so "a1" passes.
     */
    private fun isAllowedHandwritingGlyph(text: String): Boolean {
        for (ch in text) {
            if (ch in '0'..'9') return true
            if (ch.code in 0x3400..0x9FFF || ch.code in 0xF900..0xFAFF) return true
        }
        return false
    }
}
