package uts.sdk.modules.yanshuoUtsInputmethod

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The WebView as the host runs it here: each load finishes at once (its client hears of it), and
 * every script the service hands to the page is kept, so no reply is lost between two reads.
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/**
 * The system's side of the input method: it records the service's requests to hide its window
 * and to switch to the next input method, which Android's input method manager would carry out.
 */
@Implements(InputMethodService::class)
class RecordingInputMethodServiceShadow : ShadowService() {
    @Implementation
    fun requestHideSelf(flags: Int) {
        hideRequests += 1
    }

    @Implementation
    fun switchToNextInputMethod(onlyCurrentIme: Boolean): Boolean {
        switchRequests += 1
        return true
    }

    companion object {
        var hideRequests = 0
        var switchRequests = 0
    }
}

/**
 * The host's part, as Android and the app framework do it: starts the input-method service that
 * the manifest declares, hands it an editor, shows its input view with the page from the assets,
 * and passes on the page's bridge messages and the app's script calls.
 */
class KeyboardHost : AutoCloseable {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    val editor = EditText(activity)
    val editorInfo = EditorInfo()
    val service: YanshuoInputMethodService
    val webView: WebView
    private var seen = 0
    private var callbackSeq = 0

    init {
        RecordingWebViewShadow.scripts.clear()
        RecordingInputMethodServiceShadow.hideRequests = 0
        RecordingInputMethodServiceShadow.switchRequests = 0
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(activity)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(editor)
        activity.setContentView(layout)
        editor.requestFocus()

        val found = app.packageManager.queryIntentServices(
            Intent("android.view.InputMethod").setPackage(app.packageName), PackageManager.GET_META_DATA)
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(found.single().serviceInfo.name) as Class<YanshuoInputMethodService>
        service = Robolectric.buildService(serviceClass).create().get()
        val connection = editor.onCreateInputConnection(editorInfo)
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
            ClassParameter.from(InputConnection::class.java, connection),
            ClassParameter.from(EditorInfo::class.java, editorInfo),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        val inputView = service.onCreateInputView()
        layout.addView(inputView)
        service.onStartInputView(editorInfo, false)
        webView = service.webViewRef()!!
        idle()
    }

    val loadedUrl: String get() = shadowOf(webView).lastLoadedUrl

    /** Sends one message exactly as the page does, through the interface registered on the WebView. */
    fun send(json: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("YanshuoKeyboardBridge") as KeyboardJavascriptBridge
        bridge.bridge(json)
    }

    /** Sends a message with a callback and waits for its reply. */
    fun request(message: JSONObject, timeoutMs: Long = 20000): JSONObject {
        val name = "cb" + (++callbackSeq)
        message.put("callback", name)
        send(message.toString())
        val reply = awaitReply(name, timeoutMs) ?: throw AssertionError("no reply to " + message)
        return JSONTokener(reply).nextValue() as JSONObject
    }

    /** Replies and page events not yet handed out, set-aside ones first, as (callback or event, JSON). */
    fun drain(): List<Pair<String, String>> {
        idle()
        val out = ArrayList(pending)
        pending.clear()
        val scripts = RecordingWebViewShadow.scripts
        while (seen < scripts.size) {
            parseScript(scripts[seen++])?.let { out.add(it) }
        }
        return out
    }

    private val pending = ArrayList<Pair<String, String>>()

    fun awaitReply(name: String, timeoutMs: Long): String? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            pending.addAll(drain())
            val index = pending.indexOfFirst { it.first == name }
            if (index >= 0) return pending.removeAt(index).second
            if (System.currentTimeMillis() > deadline) return null
            Thread.sleep(5)
        }
    }

    /** Messages without a callback: lets posted work run, background work included. */
    fun settle(ms: Long = 50) {
        val deadline = System.currentTimeMillis() + ms
        do {
            idle()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
        idle()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Calls the module's function NAME as the framework does: a JSON object becomes the params
     * object, a string an Intent's action where the function takes an Intent, and a callback is
     * added where the function takes one. Returns the callback's payload or the return value.
     */
    fun api(name: String, args: List<Any?>): Any? {
        val method = listOf("uts.sdk.modules.yanshuoUtsInputmethod.IndexKt", "uts.sdk.modules.czAppsetting.IndexKt")
            .map { Class.forName(it) }
            .flatMap { it.methods.toList() }
            .firstOrNull { it.name == name && (it.parameterCount >= args.size) }
            ?: throw IllegalArgumentException("no module function " + name)
        var reply: Any? = null
        val values = ArrayList<Any?>()
        val types = method.parameterTypes
        for (i in types.indices) {
            val arg = if (i < args.size) args[i] else null
            values.add(when {
                types[i] == UTSCallback::class.java -> UTSCallback { reply = it }
                types[i] == UTSJSONObject::class.java -> toUts(arg) as? UTSJSONObject ?: UTSJSONObject()
                types[i] == Intent::class.java -> Intent(arg as String)
                types[i] == Boolean::class.javaPrimitiveType -> arg as? Boolean ?: false
                types[i] == Int::class.javaPrimitiveType -> (arg as? Number)?.toInt() ?: 0
                types[i] == String::class.java -> arg?.toString()
                else -> toUts(arg)
            })
        }
        val result = method.invoke(null, *values.toTypedArray())
        val deadline = System.currentTimeMillis() + 20000
        while (types.contains(UTSCallback::class.java) && reply == null && System.currentTimeMillis() < deadline) settle(10)
        return reply ?: result.takeIf { it != Unit }
    }

    override fun close() {
        service.onDestroy()
        YanshuoRimeCandidateEngine.invalidate()
        idle()
        UTSAndroid.setUniActivity(null)
    }

    companion object {
        private val REPLY = Regex("^try\\{if\\(window\\[(\"(?:[^\"\\\\]|\\\\.)*\")\\]\\)\\{window\\[\"(?:[^\"\\\\]|\\\\.)*\"\\]\\((.*)\\);\\}\\}catch\\(e\\)\\{console.error\\(e\\);\\}$", RegexOption.DOT_MATCHES_ALL)
        private val EVENT = Regex("window\\.__kbPendingEditorTraits=(\\{.*?\\});if\\(typeof window\\.keyboardEvent", RegexOption.DOT_MATCHES_ALL)

        fun parseScript(script: String): Pair<String, String>? {
            REPLY.find(script)?.let {
                return JSONTokener(it.groupValues[1]).nextValue() as String to it.groupValues[2]
            }
            EVENT.find(script)?.let { return "keyboardEvent" to it.groupValues[1] }
            return null
        }

        /** JSON text to the framework's values: objects become UTSJSONObject, arrays UTSArray. */
        fun toUts(value: Any?): Any? = when (value) {
            is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj.set(it, toUts(value.get(it))) } }
            is JSONArray -> UTSArray<Any?>().also { array -> for (i in 0 until value.length()) array.push(toUts(value.get(i))) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
