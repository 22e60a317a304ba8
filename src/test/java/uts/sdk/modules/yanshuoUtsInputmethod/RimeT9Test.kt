/*
 * Exercises the Rime-backed T9 and pinyin candidate paths through KeyboardHost requests. Setup
 * copies the shared Rime data into the app group folder. Queries are still refused with
 * rime_resources_not_ready until the page stores t9_rime_ready through setData, which is the step
 * markReady stands for. Candidates come back as objects with word, freq and pinyin. The path table
 * is looked up by keypad digits and the frequency table by words.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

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
class RimeT9Test {
    private lateinit var host: KeyboardHost
    /**
     * A lambda, so the group path is read at each use rather than when the test object is built.
     */
    private val groupPath = { getNativeGroupPath(DEFAULT_APP_GROUP) }

    @Before
    fun setUp() {
        host = KeyboardHost()
        // The page's part: the Rime data in the group folder, then the ready marker.
        assertTrue(copyAssetBundleToDir("rime-t9/shared", File(groupPath(), "rime-t9/shared")))
    }

    @After
    fun tearDown() = host.close()

    /**
     * Each pair becomes a top-level key of the message beside opt, so values can be strings,
     * numbers or JSON arrays.
     */
    private fun request(opt: String, vararg pairs: Pair<String, Any>): JSONObject {
        val message = JSONObject().put("opt", opt)
        for ((key, value) in pairs) message.put(key, value)
        return host.request(message)
    }

    private fun markReady() = assertEquals(true, request("setData", "key" to "t9_rime_ready", "value" to "1").getBoolean("ok"))

    /**
     * Reads the first candidate; on an empty array org.json throws, which fails the test.
     */
    private fun firstWord(reply: JSONObject) = reply.getJSONArray("candidates").getJSONObject(0).getString("word")

    @Test
    fun t9AndPinyinQueriesThroughRime() {
        // prepareRimeT9 succeeds before the ready marker, yet queryRimeT9 is still refused until
        // markReady runs.
        val prepared = request("prepareRimeT9")
        assertEquals(true, prepared.getBoolean("ok"))
        assertEquals(true, prepared.getBoolean("pinyinAvailable"))
        assertEquals("rime_resources_not_ready", request("queryRimeT9", "input" to "64426").getString("error"))
        markReady()
        assertEquals(true, request("resetRimeRecoveryBudget").getBoolean("resourceReady"))
        // 64426 is the phone-keypad digits of n-i-h-a-o; the top candidate carries
        // apostrophe-separated pinyin ni'hao and freq 5000.
        val t9 = request("queryRimeT9", "input" to "64426")
        assertEquals("你好", firstWord(t9))
        assertEquals(5000, t9.getJSONArray("candidates").getJSONObject(0).getInt("freq"))
        assertEquals("ni'hao", t9.getJSONArray("candidates").getJSONObject(0).getString("pinyin"))
        val pinyin = request("queryRimePinyin", "input" to "nihao")
        assertEquals(true, pinyin.getBoolean("available"))
        assertEquals("你好", firstWord(pinyin))
    }

    @Test
    fun invalidateTokenDropsThePreparedEngine() {
        markReady()
        request("prepareRimeT9")
        assertTrue(YanshuoRimeCandidateEngine.isPrepared())
        // Storing a new invalidate token through setData drops the prepared engine at once, and
        // the next T9 query still returns 你好.
        request("setData", "key" to "t9_rime_invalidate_token", "value" to "2")
        assertFalse(YanshuoRimeCandidateEngine.isPrepared())
        assertEquals("你好", firstWord(request("queryRimeT9", "input" to "64426")))
    }

    @Test
    fun pathAndWordFrequencyTables() {
        markReady()
        request("prepareRimeT9")
        // A digit string in the table answers hit true with its pinyin paths; 99999 answers hit
        // false.
        val path = request("lookupT9PathTable", "digits" to "64426")
        assertEquals(true, path.getBoolean("hit"))
        assertEquals("ni'hao", path.getJSONArray("paths").getString(0))
        assertEquals(false, request("lookupT9PathTable", "digits" to "99999").getBoolean("hit"))
        // Frequencies come back in the same order as the words, with JSON null for a word the
        // table lacks.
        val freqs = request("lookupT9WordFreqBatch", "words" to JSONArray(listOf("你好", "书"))).getJSONArray("freqs")
        assertEquals(5000, freqs.getInt(0))
        assertTrue(freqs.isNull(1))
    }

    @Test
    fun kbCoreQueryAddsARimeSentenceWhenNothingCoversTheInput() {
        markReady()
        assertTrue(copyAssetBundleToDir("keyboard", File(groupPath(), "keyboard")))
        // With both the Rime data and the keyboard bundle present, op m1 on "nihaowomen" must
        // include a candidate from rime_pinyin_sentence that covers the whole input as 你好我们.
        val reply = request("kbCoreQuery", "op" to "m1", "input" to "nihaowomen")
        val candidates = reply.getJSONArray("candidates")
        val sentence = (0 until candidates.length()).map { candidates.getJSONObject(it) }.first { it.getString("matchSource") == "rime_pinyin_sentence" }
        assertEquals("你好我们", sentence.getString("word"))
        assertEquals("nihaowomen", sentence.getString("matchedInput"))
    }
}
