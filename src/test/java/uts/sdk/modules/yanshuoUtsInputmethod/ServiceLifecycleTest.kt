/*
 * Runs the input method service inside KeyboardHost under Robolectric and checks its lifecycle as
 * the page sees it: show and hide events, insets, the stored keyboard height, reloads set off by
 * stored tokens and versions, boot watchdog and renderer recovery, URL trust, boot logs, storage,
 * editor actions and device features. There are two ways in. send posts a bridge message and
 * settles the host without reading a reply, while request returns the reply object. Events posted
 * back to the page come from host.drain, and the exact-list checks rely on each drain returning
 * only what arrived since the previous one.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.media.SoundPool
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceLifecycleTest {
    private lateinit var host: KeyboardHost
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Screen qualifiers are fixed before the host builds the service, so layout runs at a
        // known size.
        RuntimeEnvironment.setQualifiers("w400dp-h1200dp")
        host = KeyboardHost()
    }

    @After
    fun tearDown() = host.close()

    private fun send(opt: String, vararg pairs: Pair<String, Any>) {
        val message = JSONObject().put("opt", opt)
        for ((key, value) in pairs) message.put(key, value)
        host.send(message.toString())
        host.settle()
    }

    private fun request(opt: String, vararg pairs: Pair<String, Any>): JSONObject {
        val message = JSONObject().put("opt", opt)
        for ((key, value) in pairs) message.put(key, value)
        return host.request(message)
    }

    /**
     * Keeps only keyboardEvent messages and returns their event names in order.
     */
    private fun events() = host.drain().filter { it.first == "keyboardEvent" }.map { JSONObject(it.second).getString("event") }

    /**
     * Moves Robolectric's main-looper clock, not wall-clock time, so delayed main-thread work runs
     * without waiting.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun mainFrameRequest(url: String) = webRequest(url, mainFrame = true)

    @Test
    fun showHideTextChangesAndInsets() {
        assertTrue(events().contains("onShow"))
        // After a selection update, the test moves the clock 150 ms before expecting exactly one
        // textChanged event.
        host.service.onUpdateSelection(0, 0, 1, 1, -1, -1)
        advance(150)
        assertEquals(listOf("textChanged"), events())
        assertFalse(host.service.onEvaluateFullscreenMode())
        val insets = InputMethodService.Insets()
        host.service.onComputeInsets(insets)
        // The WebView's parent frame is the view whose top in the window the service must report
        // as both the content and the visible inset.
        val frame = host.webView.parent as View
        val location = IntArray(2).also { frame.getLocationInWindow(it) }
        assertEquals(location[1], insets.contentTopInsets)
        assertEquals(location[1], insets.visibleTopInsets)

        // Once hidden, a getData with callback "hidden" gets no reply within 300 ms.
        host.service.onFinishInputView(true)
        assertEquals(listOf("onHide"), events())
        host.send(JSONObject().put("opt", "getData").put("key", "x").put("callback", "hidden").toString())
        assertNull("no reply while hidden", host.awaitReply("hidden", 300))
        // Shows the input view again before tearDown closes the host.
        host.service.onStartInputView(host.editorInfo, false)
    }

    @Test
    fun keyboardHeightIsClampedKeptAndUsedByTheNextInputView() {
        // 1000 is stored as "420" and 100 as "220", so the stored height is clamped. 300 is kept
        // and applied as the frame's layout height.
        send("setKeyboardHeight", "height" to 1000)
        assertEquals("420", readSharedKvValue(DEFAULT_APP_GROUP, KEYBOARD_LOCAL_HEIGHT_KEY))
        send("setKeyboardHeight", "height" to 100)
        assertEquals("220", readSharedKvValue(DEFAULT_APP_GROUP, KEYBOARD_LOCAL_HEIGHT_KEY))
        send("setKeyboardHeight", "height" to 300)
        assertEquals(300, (host.webView.parent as View).layoutParams.height)
        val first = host.webView
        // A new input view destroys and detaches the old WebView. The replacement, and a host
        // built later, both take the stored 300 height.
        host.service.onCreateInputView()
        assertTrue("a new input view destroys the old WebView", shadowOf(first).wasDestroyCalled())
        assertNull(first.parent)
        assertEquals(300, (host.service.webViewRef()!!.parent as View).layoutParams.height)
        host.close()
        host = KeyboardHost()
        assertEquals(300, (host.webView.parent as View).layoutParams.height)
    }

    @Test
    fun storedUrlReloadTokenAndKeyboardVersionReloadThePage() {
        send("pageReady")
        val page = File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard/index.html").apply { parentFile!!.mkdirs(); writeText("<html></html>") }
        // The loaded URL is the given file URL with a kb_ts query appended.
        send("setH5Url", "url" to "file://" + page.path)
        assertTrue(host.loadedUrl.startsWith("file://" + page.path + "?kb_ts="))
        send("pageReady")

        // A reload waits until the input view is INPUT_VIEW_RELOAD_SKIP_MS old (wall-clock time).
        Thread.sleep(INPUT_VIEW_RELOAD_SKIP_MS + 100)
        val before = host.loadedUrl
        // A changed reload token takes effect on the next hide and show of the input view.
        writeStoredH5Kv(H5_RELOAD_TOKEN_KEY, "42")
        host.service.onFinishInputView(true)
        host.service.onStartInputView(host.editorInfo, false)
        host.settle()
        assertTrue(host.loadedUrl != before && host.loadedUrl.startsWith("file://" + page.path))
        send("pageReady")

        // The first keyboard version stored is only recorded. Changing it from 1 to 2 reloads the
        // page on the next onStartInputView, even when it is a restart.
        send("setData", "key" to KEYBOARD_VERSION_KEY, "value" to "1")
        val afterToken = host.loadedUrl
        host.service.onStartInputView(host.editorInfo, true)
        host.settle()
        assertEquals("the first version seen is only recorded", afterToken, host.loadedUrl)
        send("setData", "key" to KEYBOARD_VERSION_KEY, "value" to "2")
        host.service.onStartInputView(host.editorInfo, true)
        host.settle()
        assertTrue(host.loadedUrl != afterToken)
    }

    @Test
    fun watchdogLoadErrorsAndGoneRendererRecover() {
        val first = host.webView
        val firstUrl = host.loadedUrl
        // With no pageReady, the first watchdog timeout reloads the same WebView with a new URL.
        // The second timeout replaces the WebView and destroys the first one.
        advance(BOOT_WATCHDOG_TIMEOUT_MS + 100)
        assertSame("the first timeout reloads", first, host.service.webViewRef())
        assertTrue(host.loadedUrl != firstUrl)
        advance(BOOT_WATCHDOG_TIMEOUT_MS + 100)
        val second = host.service.webViewRef()!!
        assertNotSame("the second timeout recreates the WebView", first, second)
        assertTrue(shadowOf(first).wasDestroyCalled())

        val client = shadowOf(second).webViewClient
        val urlBeforeError = shadowOf(second).lastLoadedUrl
        // A main-frame ERROR_CONNECT triggers a reload to a different URL, and a crashed renderer
        // process makes the service replace the WebView.
        client.onReceivedError(second, mainFrameRequest(urlBeforeError), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "connect"
        })
        assertTrue(shadowOf(second).lastLoadedUrl != urlBeforeError)
        client.onRenderProcessGone(second, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertNotSame(second, host.service.webViewRef())

        val third = host.service.webViewRef()
        // A forced foreground with allowRecreate recreates the WebView only once per visible
        // session. Without allowRecreate, once the clock moves 50 ms, the WebView in place still
        // sits in the same parent frame as the fourth one.
        send("forceWebViewForeground", "allowRecreate" to true, "reason" to "blank")
        val fourth = host.service.webViewRef()
        assertNotSame(third, fourth)
        send("forceWebViewForeground", "allowRecreate" to true, "reason" to "blank")
        assertSame("one recreate per visible session", fourth, host.service.webViewRef())
        send("forceWebViewForeground", "reason" to "blank")
        advance(50)
        assertSame(fourth!!.parent, host.service.webViewRef()!!.parent)
    }

    @Test
    fun untrustedPagesFallBackAndCannotUseTheBridge() {
        // An https URL from setH5Url is not loaded; the page falls back to DEFAULT_H5_URL with
        // kb_ts. The client intercepts main-frame https navigation but lets the asset keyboard
        // page load.
        send("setH5Url", "url" to "https://example.org/keyboard.html")
        assertTrue(host.loadedUrl.startsWith(DEFAULT_H5_URL + "?kb_ts="))
        val client = shadowOf(host.webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(host.webView, mainFrameRequest("https://example.org/")))
        assertFalse(client.shouldOverrideUrlLoading(host.webView, mainFrameRequest("file:///android_asset/keyboard/index.html")))

        // A service built without any input view has no page loaded, so a bridge setData call
        // through it must store nothing.
        val idle = Robolectric.buildService(YanshuoInputMethodServiceByJs::class.java).create().get()
        try {
            KeyboardJavascriptBridge(idle).bridge(JSONObject().put("opt", "setData").put("key", "blocked").put("value", "1").toString())
            assertNull("no page is loaded in that service", readSharedKvValue(DEFAULT_APP_GROUP, "blocked"))
        } finally {
            idle.onDestroy()
        }
    }

    @Test
    fun bootLogsRecordStagesAndFailedSessions() {
        // Reloading before any pageReady leaves the earlier boot session failed, and the test
        // keeps the id of the first failed session for clearing later.
        host.service.reloadKeyboardUrl(DEFAULT_H5_URL)
        host.settle()
        val failedId = JSONObject(request("getBootLogs").toString()).getJSONArray("failedSessions").getJSONObject(0).getString("sessionId")
        assertEquals(true, request("pageReady").getBoolean("ok"))
        // A page-side stage goes into h5Entries as the last entry, while pageReady is recorded
        // among the native entries.
        assertEquals(true, request("appendBootLogStage", "stage" to "h5Mounted", "metadata" to JSONObject().put("ms", 12)).getBoolean("ok"))
        assertEquals(true, request("debugLog", "message" to "[kb-resource-error] missing font").getBoolean("ok"))
        val logs = request("getBootLogs")
        val h5 = logs.getJSONArray("h5Entries")
        assertEquals("h5Mounted", h5.getJSONObject(h5.length() - 1).getString("stage"))
        val stages = logs.getJSONArray("entries").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("stage") } }
        assertTrue(stages.contains("pageReady"))
        request("clearFailedBootLogs", "sessionIds" to JSONArray(listOf(failedId)))
        val remaining = request("getBootLogs").getJSONArray("failedSessions")
        assertTrue((0 until remaining.length()).none { remaining.getJSONObject(it).getString("sessionId") == failedId })
    }

    @Test
    fun pageStorageThroughTheBridge() {
        send("setData", "key" to "theme", "value" to "dark")
        send("setData", "key" to "lang", "value" to "zh")
        assertEquals("dark", request("getData", "key" to "theme").getString("value"))
        // The batch omits keys that have no stored value, such as "none".
        val batch = request("getDataBatch", "keys" to JSONArray(listOf("theme", "lang", "none"))).getJSONObject("values")
        assertEquals("zh", batch.getString("lang"))
        assertFalse(batch.has("none"))
        send("removeData", "key" to "theme")
        // After removeData, getData answers with no value key, whereas getFileData after removal
        // answers with value set to JSON null.
        assertFalse(request("getData", "key" to "theme").has("value"))
        send("setFileData", "path" to "skins/a.json", "value" to "{\"c\":1}")
        assertEquals("{\"c\":1}", request("getFileData", "path" to "skins/a.json").getString("value"))
        send("removeFileData", "path" to "skins/a.json")
        assertTrue(request("getFileData", "path" to "skins/a.json").isNull("value"))
        assertEquals("path_required", request("getFileData").getString("error"))
    }

    @Test
    fun editorActionsReachTheEditor() {
        val actions = ArrayList<Int>()
        val keys = ArrayList<Int>()
        // Both listeners return true, so the test records the editor's actions and key-downs and
        // consumes them.
        host.editor.setOnEditorActionListener { _, action, _ -> actions.add(action); true }
        host.editor.setOnKeyListener { _, code, event -> if (event.action == KeyEvent.ACTION_DOWN) keys.add(code); true }
        send("insertText", "txt" to "a")
        send("insertNewline")
        assertEquals("a\n", host.editor.text.toString())
        // The "next" action and sendNextEvent both reach the editor as IME_ACTION_NEXT.
        send("sendEditorAction", "action" to "next")
        send("sendNextEvent")
        assertEquals(listOf(EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_NEXT), actions)
        // "search" is delivered as IME_ACTION_SEARCH and also counts one hide request in the
        // recording shadow.
        send("sendEditorAction", "action" to "search")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, actions.last())
        assertEquals(1, RecordingInputMethodServiceShadow.hideRequests)
        // send, go and done reach the editor as ENTER key-downs, not as editor actions.
        for (action in listOf("send", "go", "done")) send("sendEditorAction", "action" to action)
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER), keys)
        // An unrecognised name falls back to the editor's own action, DONE here, and "return"
        // inserts a newline.
        send("sendEditorAction", "action" to "join")
        assertEquals("the editor's own action", EditorInfo.IME_ACTION_DONE, actions.last())
        send("sendEditorAction", "action" to "return")
        assertEquals("a\n\n", host.editor.text.toString())
        // sendFinishEvent adds a fourth ENTER key-down.
        send("sendFinishEvent")
        assertEquals(4, keys.size)
        send("hideKeyboard")
        assertEquals(2, RecordingInputMethodServiceShadow.hideRequests)
        send("nextInputMode")
        assertEquals(1, RecordingInputMethodServiceShadow.switchRequests)
    }

    @Test
    fun clipboardVibrationSoundsAndLinks() {
        // The clipboard works both ways: setPastboard writes the primary clip, and getPastboard
        // reads a clip set directly on the ClipboardManager.
        assertEquals(true, request("setPastboard", "string" to "copied").getBoolean("ok"))
        assertEquals("copied", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", "pasted"))
        assertEquals("pasted", request("getPastboard").getString("string"))

        // The duration reaches the default vibrator from VibratorManager as 30 ms.
        send("setVibrate", "duration" to 30)
        val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertEquals(30L, shadowOf(vibrator as Vibrator).milliseconds)

        assertTrue(copyAssetBundleToDir("keyboard", File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard")))
        // Releasing first makes playKeySound build a new pool. The test reads the private
        // soundPool by reflection and marks key_click.wav from the copied bundle as loaded; after
        // 100 ms on the clock, a "letter" key must have played that file.
        YanshuoKeyboardSoundPlayer.release()
        send("playKeySound", "keyType" to "letter")
        val pool = YanshuoKeyboardSoundPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(YanshuoKeyboardSoundPlayer) as SoundPool
        val click = File(getNativeGroupPath(DEFAULT_APP_GROUP), "keyboard/static/sounds/key_click.wav").absolutePath
        shadowOf(pool).notifyPathLoaded(click, true)
        advance(100)
        assertTrue(shadowOf(pool).wasPathPlayed(click))

        send("openUrl", "url" to "https://example.org/help")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/help", opened.dataString)
        send("toInputMethodApp")
        assertEquals("yanshuoapp://", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun destroyReleasesEverything() {
        // The handwriting model is prepared first, so the cacheHit false after close shows that
        // destroying the service released it.
        request("prepareHandwritingNative")
        val view = host.webView
        host.close()
        assertNull(currentService())
        assertNull(host.service.webViewRef())
        assertTrue(shadowOf(view).wasDestroyCalled())
        // The model is released again and a new host is built, so tearDown has a live host to
        // close.
        assertEquals(false, YanshuoHandwritingRecognizer.prepare(app).getBoolean("cacheHit"))
        YanshuoHandwritingRecognizer.releaseModel()
        host = KeyboardHost()
    }
}
