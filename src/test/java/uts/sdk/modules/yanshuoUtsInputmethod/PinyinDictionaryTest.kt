/*
 * Drives the pinyin dictionary service through KeyboardHost's JSON request channel under
 * Robolectric, checking preparation, each query mode, association and suggestion lookups, cache
 * trimming and the error replies. Every test begins by releasing the native engine, building a
 * fresh host and copying the keyboard asset bundle into the app group folder, so dictionary state
 * from an earlier test does not carry over. Each message names its operation in "opt". Replies are
 * JSON objects, read either for an "error" string or for a "candidates" array whose objects carry
 * a "word".
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.ComponentCallbacks2
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinyinDictionaryTest {
    /**
     * Reassigned inside the warm-up test, so tearDown closes whichever host is current at the end.
     */
    private lateinit var host: KeyboardHost

    @Before
    fun setUp() {
        // Clears engine state left by a previous test before the new host starts.
        androidNativePinyinEngine.releaseAll()
        host = KeyboardHost()
        installBundle()
    }

    @After
    fun tearDown() = host.close()

    private fun installBundle() {
        // The bundle lands under <group>/keyboard, and the static/dict folder inside it is the
        // dictRoot that prepare reports; missingDictionaryAndUnknownMode deletes this folder to
        // provoke dict_not_found.
        assertTrue(copyAssetBundleToDir("keyboard", File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard")))
    }

    /**
     * opt, mode and input are put onto the caller's extra object itself, so extra keys such as
     * fullPinyinSegments travel in the same message.
     */
    private fun query(mode: String, input: String, extra: JSONObject = JSONObject()): JSONObject =
        host.request(extra.put("opt", "queryPinyinDictService").put("mode", mode).put("input", input))

    private fun words(reply: JSONObject): List<String> {
        val candidates = reply.getJSONArray("candidates")
        // Keeps the reply's candidate order, so index 0 is the top-ranked word.
        return (0 until candidates.length()).map { candidates.getJSONObject(it).getString("word") }
    }

    @Test
    fun prepareLoadsTheDictionaryAndTheServiceWarmsItUp() {
        val prepared = host.request(JSONObject().put("opt", "preparePinyinDict"))
        assertEquals(true, prepared.getBoolean("ok"))
        assertTrue(prepared.getString("dictRoot").endsWith("/keyboard/static/dict"))
        assertTrue(prepared.getInt("charCount") > 0)

        // Restarts on a released engine, then polls trimCaches up to 200 times at 10 ms (about two
        // seconds) until the base dictionary reports retained, since the warm-up finishes on its
        // own after the host starts.
        host.close()
        androidNativePinyinEngine.releaseAll()
        host = KeyboardHost()
        var retained = false
        for (i in 0 until 200) {
            retained = androidNativePinyinEngine.trimCaches().getBoolean("baseDictRetained")
            if (retained) break
            Thread.sleep(10)
        }
        assertTrue("warm-up at service start loads the dictionary", retained)
    }

    @Test
    fun singleSyllableWordAndFirstLetterModes() {
        assertEquals("你", words(query("singlePinyin", "ni"))[0])
        // The singleSyllable mode is expected to give exactly the same list as singlePinyin for
        // "ni".
        assertEquals(words(query("singlePinyin", "ni")), words(query("singleSyllable", "ni")))
        // wordPinyin runs the other way, from a word to its space-separated pinyin.
        val word = query("wordPinyin", "你好").getJSONArray("candidates").getJSONObject(0)
        assertEquals("ni hao", word.getString("pinyin"))
        assertEquals("你", words(query("firstLetter", "n"))[0])
        assertEquals("啊", words(query("firstLetter", "a"))[0])
        assertEquals(listOf("你好"), words(query("topJianpin", "nh")))
    }

    @Test
    fun simpleAndMixedPinyinModes() {
        assertEquals("你好", words(query("simplePinyin", "nh"))[0])
        // The rows mode returns exact lists: "wms" gives one row, and "nh" gives three rows in
        // this order.
        assertTrue(words(query("simplePinyinPrefixTop", "w")).containsAll(listOf("我们", "我")))
        assertEquals(listOf("我们是"), words(query("simplePinyinRows", "wms")))
        assertEquals(listOf("你好", "你好吗", "你好啊"), words(query("simplePinyinRows", "nh")))
        // Each segment marks a position typed as full pinyin, here "ni" at 0, and 你好 must stay on
        // top.
        val segments = JSONObject().put("fullPinyinSegments", JSONArray().put(JSONObject().put("pos", 0).put("segment", "ni")))
        assertEquals("你好", words(query("simplePinyinRows", "nh", segments))[0])
        assertEquals(listOf("你好"), words(query("mixedFullPinyin", "nihao")))
    }

    @Test
    fun associationSuggestionsAndContext() {
        assertEquals(listOf("好", "们", "好看"), words(query("wordAssociation", "你", JSONObject().put("selectedWord", "你"))))
        // The words go as a JSON string in "input"; a word with no suggestion, such as 书, has no
        // key in "lookups" at all.
        val batch = query("candidateSuggestBatch", """{"words":["你好","吗","书"]}""").getJSONObject("lookups")
        assertEquals("！", batch.getJSONArray("你好").getString(0))
        assertEquals("？", batch.getJSONArray("吗").getString(0))
        assertFalse(batch.has("书"))
        val context = host.request(JSONObject().put("opt", "getContextSuggestions").put("contextText", "我们"))
        assertEquals("是", context.getJSONArray("suggestions").getString(0))
        val plain = host.request(JSONObject().put("opt", "getPinyinCandidates").put("pinyin", "nh"))
        assertEquals("你好", words(plain)[0])
    }

    @Test
    fun trimReleaseAndMemoryPressure() {
        // This query leaves the dictionary loaded, and the explicit trim that follows is expected
        // to report exactly one retained simple trie slice.
        query("simplePinyin", "nh")
        val trimmed = host.request(JSONObject().put("opt", "trimPinyinDictCaches"))
        assertEquals(1, trimmed.getInt("retainedSimpleTrieSlices"))
        // A TRIM_MEMORY_RUNNING_LOW callback drops the retained slices to zero, and
        // releasePinyinDictAll then also drops the base dictionary.
        host.service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(0, androidNativePinyinEngine.trimCaches().getInt("retainedSimpleTrieSlices"))
        assertEquals(true, host.request(JSONObject().put("opt", "releasePinyinDictAll")).getBoolean("ok"))
        assertFalse(androidNativePinyinEngine.trimCaches().getBoolean("baseDictRetained"))
    }

    @Test
    fun missingDictionaryAndUnknownMode() {
        // The unknown mode is checked while the bundle still exists; once it is deleted, both a
        // query and preparePinyinDict answer dict_not_found.
        assertEquals("unsupported_mode", query("noSuchMode", "ni").getString("error"))
        assertTrue(deleteRecursively(File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard")))
        assertEquals("dict_not_found", query("singlePinyin", "ni").getString("error"))
        assertEquals("dict_not_found", host.request(JSONObject().put("opt", "preparePinyinDict")).getString("error"))
    }
}
