// Stand-in for TensorFlow Lite's Interpreter: the served runtime's native library is Android-only,
// so this plain stand-in takes its place. It holds the members the module calls. run reads the
// float image in the input buffer, pools its ink into an 8x8 grid and scores each class with a
// fixed projection derived from the model bytes, so the scores follow the strokes drawn. A model
// that declares "classes N" (the shipped placeholder) scores only its first N classes.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Interpreter(model: ByteBuffer, options: Options) {
    class Options {
        var numThreads: Int = 1
            private set

        fun setNumThreads(threads: Int): Options {
            numThreads = threads
            return this
        }
    }

    private var seed: Long
    private var classes = Int.MAX_VALUE
    private var closed = false

    init {
        val bytes = model.duplicate()
        bytes.rewind()
        if (!bytes.hasRemaining()) throw IllegalArgumentException("empty model")
        val raw = ByteArray(bytes.remaining())
        bytes.get(raw)
        var hash = 1125899906842597L
        for (b in raw) hash = 31 * hash + b
        seed = hash
        Regex("classes (\\d+)").find(String(raw, Charsets.ISO_8859_1))?.let { classes = it.groupValues[1].toInt() }
    }

    fun run(input: Any, output: Any) {
        check(!closed) { "Interpreter closed" }
        val floats = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        @Suppress("UNCHECKED_CAST")
        val scores = (output as Array<FloatArray>)[0]
        val pixels = floats.remaining() / 3
        val side = kotlin.math.sqrt(pixels.toDouble()).toInt().coerceAtLeast(1)
        val cell = (side / 8).coerceAtLeast(1)
        val grid = FloatArray(64)
        for (p in 0 until pixels) {
            val ink = 1f - floats.get(p * 3)
            val x = (p % side) / cell
            val y = (p / side) / cell
            if (x < 8 && y < 8) grid[y * 8 + x] += ink
        }
        for (c in scores.indices) {
            if (c >= classes) {
                scores[c] = Float.NEGATIVE_INFINITY
                continue
            }
            var state = seed xor (c.toLong() * -7046029254386353131L)
            var score = 0f
            for (g in grid.indices) {
                state = state * 6364136223846793005L + 1442695040888963407L
                score += grid[g] * ((state ushr 40).toInt() % 2001 - 1000) / 1000f
            }
            scores[c] = score
        }
    }

    fun close() {
        closed = true
    }
}
