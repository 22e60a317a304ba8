/*
 * Edits the EditText purely through bridge messages from the built-in page, settling after each
 * one. It checks the text, the composing span and the cursor, and finally asks getTextInfo for the
 * text around the cursor.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.text.Selection
import android.view.inputmethod.BaseInputConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardEditingTest {
    private val host = KeyboardHost()

    @After
    fun tearDown() = host.close()

    private fun send(json: String) {
        host.send(json)
        host.settle()
    }

    @Test
    fun bridgeEditsTheEditorFromTheBuiltInPage() {
        // The built-in page is loaded with a kb_ts query parameter.
        assertTrue(host.loadedUrl, host.loadedUrl.startsWith("file:///android_asset/keyboard/index.html?kb_ts="))
        send("""{"opt":"pageReady"}""")
        send("""{"opt":"insertText","txt":"hello"}""")
        // Deleting two characters back from "hello" leaves "hel".
        send("""{"opt":"deleteBackward","count":2}""")
        assertEquals("hel", host.editor.text.toString())

        // Marked text is composed at the cursor, so the composing span starts at offset 3.
        send("""{"opt":"setMarkedText","markedText":"ni"}""")
        val editable = host.editor.text
        assertEquals("helni", editable.toString())
        assertEquals(3, BaseInputConnection.getComposingSpanStart(editable))
        // unmarkText ends composing (span start -1) but keeps the text.
        send("""{"opt":"unmarkText"}""")
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.editor.text))
        assertEquals("helni", host.editor.text.toString())

        // An offset of -2 moves the cursor from 5 to 3, and getTextInfo then splits the text at
        // that cursor.
        send("""{"opt":"adjustTextPosition","offset":-2}""")
        assertEquals(3, Selection.getSelectionEnd(host.editor.text))
        val info = host.request(JSONObject().put("opt", "getTextInfo"))
        assertEquals("hel", info.getString("textBeforeCursor"))
        assertEquals("ni", info.getString("textAfterCursor"))
        assertEquals(true, info.getBoolean("hasText"))
    }
}
