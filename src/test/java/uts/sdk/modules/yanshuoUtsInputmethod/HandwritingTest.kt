/*
 * Tests the handwriting messages of the bridge (prepare, recognize, release) by sending them as
 * page requests with callbacks through a KeyboardHost. The tests check the model cache across
 * explicit release, memory trimming, input-view hiding and service destruction. Recognizer state
 * lives outside any one host, so setUp releases it before each fresh host, and every test
 * therefore starts with an uncached model.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.ComponentCallbacks2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandwritingTest {
    private lateinit var host: KeyboardHost

    @Before
    fun setUp() {
        // The recognizer state survives a closed host, so a model cached by an earlier test would
        // otherwise make the first prepare report cacheHit true.
        YanshuoHandwritingRecognizer.releaseModel()
        host = KeyboardHost()
    }

    @After
    fun tearDown() = host.close()

    private fun prepare() = host.request(JSONObject().put("opt", "prepareHandwritingNative"))

    /**
     * The strokes go out as one flat integer JSON array, together with the most candidates wanted.
     */
    private fun recognize(strokes: List<Int>, limit: Int) = host.request(
        JSONObject().put("opt", "recognizeHandwritingNative").put("strokeData", JSONArray(strokes)).put("limit", limit))

    private fun words(reply: JSONObject) = reply.getJSONArray("candidates").let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test
    fun prepareLoadsTheModelOnceThenHitsTheCache() {
        val first = prepare()
        assertEquals(true, first.getBoolean("ok"))
        assertEquals(false, first.getBoolean("cacheHit"))
        // The fresh load is expected to report 49 entries in the bundled handwriting dictionary.
        assertEquals(49, first.getInt("dictSize"))
        assertEquals(true, prepare().getBoolean("cacheHit"))
    }

    @Test
    fun recognitionRanksDictCharactersFromTheStrokes() {
        val dict = RuntimeEnvironment.getApplication().assets.open("rime/handwriting/dict.txt").bufferedReader().readLines()
        // Each candidate must come from the bundled dict.txt, and the two different shapes must
        // not rank the same list.
        val corner = words(recognize(listOf(10, 10, 0, 90, 10, 0, 90, 90, 1), 5))
        val cross = words(recognize(listOf(50, 0, 0, 50, 100, 1, 0, 50, 0, 100, 50, 1), 5))
        assertEquals(5, corner.size)
        assertTrue(dict.containsAll(corner) && dict.containsAll(cross))
        assertNotEquals(corner, cross)
        // With a limit of 3, the same strokes give exactly three candidates.
        assertEquals(3, words(recognize(listOf(10, 10, 0, 90, 10, 0, 90, 90, 1), 3)).size)
        // A single point still answers ok, but it is expected to give no candidates.
        val dot = recognize(listOf(10, 10, 1), 5)
        assertEquals(true, dot.getBoolean("ok"))
        assertEquals(0, dot.getJSONArray("candidates").length())
    }

    @Test
    fun releaseOnRequestOnDestroyAndAfterHideUnderMemoryPressure() {
        prepare()
        assertEquals(true, host.request(JSONObject().put("opt", "releaseHandwritingNative")).getBoolean("ok"))
        assertEquals(false, prepare().getBoolean("cacheHit"))

        // Critical memory pressure while the input view is showing is expected to leave the model
        // loaded.
        host.service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals("kept while the keyboard shows", true, prepare().getBoolean("cacheHit"))
        // After the view is hidden and shown again, prepare reloads the model, so the earlier trim
        // took effect once the view was hidden.
        host.service.onFinishInputView(true)
        host.service.onStartInputView(host.editorInfo, false)
        assertEquals(false, prepare().getBoolean("cacheHit"))

        // Closing the host destroys the service, and the recognizer called directly must load
        // again. A new host is built because tearDown closes the field.
        host.close()
        assertEquals(false, YanshuoHandwritingRecognizer.prepare(RuntimeEnvironment.getApplication()).getBoolean("cacheHit"))
        YanshuoHandwritingRecognizer.releaseModel()
        host = KeyboardHost()
    }

    @Test
    fun pluginAssetRequestsForMissingFilesAnswer404() {
        val client = shadowOf(host.webView).webViewClient
        fun request(url: String) = webRequest(url, mainFrame = false)
        assertEquals(404, client.shouldInterceptRequest(host.webView, request("kbasset://plugin/handwriting/missing.txt"))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(host.webView, request("kbasset://plugin/other/dict.txt"))!!.statusCode)
        assertEquals(null, client.shouldInterceptRequest(host.webView, request("file:///android_asset/keyboard/index.html")))
    }
}
