/*
 * Tests pinyin candidate lookup in two ways. One path uses kbCoreQuery messages with op m1 over
 * the bridge. The other calls YanshuoKbCore's static helpers directly: segment splitting, segment
 * plans, batch evaluation and sorting. setUp copies the bundled keyboard assets into the default
 * group folder so the query can find its dictionary; one test deletes that copy to get
 * dict_not_found. The direct helper calls use the small syllables list below instead of a
 * dictionary.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class KbCoreTest {
    private lateinit var host: KeyboardHost
    /**
     * Only these strings count as syllables in the direct helper calls, so the split and
     * evaluation results depend on this exact list.
     */
    private val syllables = arrayOf("ni", "hao", "xi", "an", "xian", "zhong", "guo", "wo", "men", "a")

    @Before
    fun setUp() {
        host = KeyboardHost()
        assertTrue(copyAssetBundleToDir("keyboard", File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard")))
    }

    @After
    fun tearDown() = host.close()

    /**
     * The extra object is changed in place, and opt, op and input always overwrite any keys of the
     * same name.
     */
    private fun kbCore(input: String, extra: JSONObject = JSONObject()): JSONObject =
        host.request(extra.put("opt", "kbCoreQuery").put("op", "m1").put("input", input))

    private fun words(reply: JSONObject): List<String> {
        val candidates = reply.getJSONArray("candidates")
        return (0 until candidates.length()).map { candidates.getJSONObject(it).getString("word") }
    }

    @Test
    fun kbCoreQueryRanksWordsForFullSimpleAndMixedInput() {
        val full = kbCore("nihao")
        assertEquals("你好", words(full)[0])
        assertEquals("nihao", full.getJSONArray("candidates").getJSONObject(0).getString("matchedInput"))
        assertEquals("你好", words(kbCore("nh"))[0])
        assertEquals("你好看", words(kbCore("nihk"))[0])
        // maxResults caps the list: "ni" with a cap of 2 returns exactly two words.
        assertEquals(2, words(kbCore("ni", JSONObject().put("maxResults", 2))).size)
        // A recent selection stamped with the current time is expected to move that word to the
        // top for the same input.
        val recent = JSONArray().put(JSONObject().put("word", "尼").put("pinyin", "ni").put("lastSelectedAt", System.currentTimeMillis()))
        assertEquals("尼", words(kbCore("ni", JSONObject().put("recentSelectedWords", recent)))[0])
    }

    @Test
    fun cancelAndNewerQueriesSupersedeOlderOnes() {
        host.request(JSONObject().put("opt", "trimPinyinDictCaches"))
        // The query thread is found by its name. Pausing its looper leaves all three queries
        // queued when kbCoreCancel arrives, so the outcome does not depend on timing.
        val queryLooper = ShadowLooper.getAllLoopers().first { it.thread.name == "yanshuo_kb_query" }
        shadowOf(queryLooper).pause()
        host.send(JSONObject().put("opt", "kbCoreQuery").put("op", "m1").put("input", "nh").put("callback", "older").toString())
        host.send(JSONObject().put("opt", "kbCoreQuery").put("op", "m1").put("input", "nihao").put("callback", "newer").toString())
        host.send(JSONObject().put("opt", "kbCoreQuery").put("op", "m1").put("input", "wm").put("callback", "cancelled").toString())
        host.send(JSONObject().put("opt", "kbCoreCancel").toString())
        shadowOf(queryLooper).unPause()
        // The two earlier queries come back with superseded true, the one in flight at the cancel
        // comes back with error "superseded", and a later query still ranks normally.
        assertEquals(true, JSONObject(host.awaitReply("older", 20000)!!).getBoolean("superseded"))
        assertEquals(true, JSONObject(host.awaitReply("newer", 20000)!!).getBoolean("superseded"))
        assertEquals("superseded", JSONObject(host.awaitReply("cancelled", 20000)!!).getString("error"))
        assertEquals("你好", words(kbCore("nihao"))[0])
    }

    @Test
    fun unsupportedOpAndMissingDictionary() {
        // Any op other than m1 is answered with unsupported_op.
        assertEquals("unsupported_op", host.request(JSONObject().put("opt", "kbCoreQuery").put("op", "m2").put("input", "ni")).getString("error"))
        assertTrue(deleteRecursively(File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard")))
        assertEquals("dict_not_found", kbCore("ni").getString("error"))
    }

    @Test
    fun splitPrefersSyllablesThenInitials() {
        // The expected splits show whole syllables taken greedily ("xian" stays one piece rather
        // than xi + an), with leftovers falling back to initials, including the two-letter "zh" in
        // "zhg".
        fun split(input: String) = JSONArray(YanshuoKbCore.splitSegmentsJson(input, syllables, MULTI_CHAR_INITIALS, SINGLE_CHAR_INITIALS, FUZZY_INITIAL_CHARS)).let { a -> (0 until a.length()).map { a.getString(it) } }
        assertEquals(listOf("ni", "hao"), split("nihao"))
        assertEquals(listOf("xian"), split("xian"))
        assertEquals(listOf("n", "h"), split("nh"))
        assertEquals(listOf("ni", "h", "k"), split("nihk"))
        assertEquals(listOf("zhong", "g"), split("zhongg"))
        assertEquals(listOf("zh", "g"), split("zhg"))
    }

    @Test
    fun segmentPlansListFewestInitialsFirstWithinTheLimit() {
        // For "xian" the whole syllable comes first, then xi + an, and the last plan starts with
        // the single initial x. A limit of 2 keeps only the first two plans.
        val plans = JSONArray(YanshuoKbCore.segmentPlansJson("xian", syllables, 20))
        assertEquals(JSONArray(listOf("xian")).toString(), plans.getJSONArray(0).toString())
        assertEquals(JSONArray(listOf("xi", "an")).toString(), plans.getJSONArray(1).toString())
        assertEquals("x", plans.getJSONArray(plans.length() - 1).getString(0))
        assertEquals(2, JSONArray(YanshuoKbCore.segmentPlansJson("xian", syllables, 2)).length())
    }

    @Test
    fun evaluationMatchesSyllablesAgainstTypedSegments() {
        // Five candidates are checked against typed segments ni and h. Only "ni hao" and "ni"
        // pass: "ni men" fails because men does not start with h, and "ni hao ma" and "wo men"
        // fail too. The first pass takes the given priority 105, matched input "nih" and source
        // mixed_pinyin; the bare "ni" matches "ni" at priority 100.
        val batch = YanshuoKbCore.evaluateCandidatesBatch(
            intArrayOf(2, 1, 2, 3, 2),
            arrayOf("ni hao", "ni", "ni men", "ni hao ma", "wo men"),
            arrayOf("ni", "h"), "nh", intArrayOf(0), arrayOf("ni"), "nih", 105, syllables,
        )!!
        assertArrayEquals(booleanArrayOf(true, true, false, false, false), batch.ok)
        assertEquals("nih", batch.matchedInputs[0])
        assertEquals(105, batch.priorities[0])
        assertEquals("mixed_pinyin", batch.matchSources[0])
        assertEquals("ni", batch.matchedInputs[1])
        assertEquals(100, batch.priorities[1])
        // The JSON variant takes the same inputs as JSON text and reports a plain "ni" match as
        // full_pinyin.
        val single = JSONObject(YanshuoKbCore.evaluateCandidateJson("你", "ni", "[\"ni\"]", "n", "[0]", "[\"ni\"]", "ni", 105, "[\"ni\"]"))
        assertEquals("ni", single.getString("matchedInput"))
        assertEquals("full_pinyin", single.getString("matchSource"))
        // "xian" passes against a typed "xi" because the last typed syllable may still be
        // incomplete.
        val partial = YanshuoKbCore.evaluateCandidatesBatch(intArrayOf(1), arrayOf("xian"), arrayOf("xi"), "x", intArrayOf(0), arrayOf("xi"), "xi", 105, syllables)!!
        assertTrue("the last typed syllable may still be growing", partial.ok[0])
    }

    @Test
    fun sortPutsFullCoverageThenPriorityThenFrequencyFirst() {
        // Traced: indexes 1 to 3 match the whole "nihao" and lead. Among them, 3 wins on priority
        // (120 against 105), then 2 beats 1 on frequency (500 against 100). Of the partial "ni"
        // matches, 0 (priority 120) comes before 4 (priority 100), giving 3, 2, 1, 0, 4.
        val order = YanshuoKbCore.sortCandidateIndexes(
            intArrayOf(1, 2, 2, 2, 1),
            arrayOf("ni", "nihao", "nihao", "nihao", "ni"),
            intArrayOf(9000, 100, 500, 500, 9000),
            intArrayOf(120, 105, 105, 120, 100),
            "nihao",
        )
        assertArrayEquals(intArrayOf(3, 2, 1, 0, 4), order)
    }
}
