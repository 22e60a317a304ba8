/*
 * Calls the module's setDataByJs, getDataByJs and removeDataByJs script entry points directly,
 * outside any service, with the application context set on UTSAndroid. Each entry point reports
 * through a UTSCallback rather than a return value.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoredDataTest {
    @Before
    fun setUp() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
    }

    /**
     * Builds the parameters with _uO from the pairs and captures the callback's reply. If the
     * callback has not run by the time the function returns, reply!! throws and the test fails.
     */
    private fun call(function: (UTSJSONObject, UTSCallback?) -> Unit, vararg params: Pair<String, Any?>): UTSJSONObject {
        var reply: UTSJSONObject? = null
        function(_uO(*params), UTSCallback { reply = it as UTSJSONObject })
        return reply!!
    }

    @Test
    fun setGetRemoveDataRoundTrip() {
        val set = call(::setDataByJs, "group" to "g1", "key" to "theme", "value" to "dark")
        assertEquals(true, set.get("suc"))
        assertEquals("dark", call(::getDataByJs, "group" to "g1", "key" to "theme").get("value"))
        assertEquals(true, call(::removeDataByJs, "group" to "g1", "key" to "theme").get("suc"))
        // After removal, the value reads back as null.
        assertNull(call(::getDataByJs, "group" to "g1", "key" to "theme").get("value"))
        // An empty key is refused with suc false and error key_required.
        val empty = call(::setDataByJs, "group" to "g1", "key" to "", "value" to "x")
        assertEquals(false, empty.get("suc"))
        assertEquals("key_required", empty.get("error"))
    }
}
