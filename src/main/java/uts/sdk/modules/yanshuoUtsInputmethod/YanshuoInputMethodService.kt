/*
 * Runs an Android input method whose keyboard UI is a WebView page, and carries out that page's
 * JSON bridge messages as editor edits, shared storage, clipboard, vibration, key sounds and calls
 * into native dictionary and handwriting engines. Lifecycle callbacks build the view tree, which
 * is a LinearLayout root holding an optional transparent spacer and a FrameLayout that hosts the
 * WebView. They also keep the keyboard height in step with a persisted dp value and push editor
 * traits into the page through evaluateJavascript. Page loading is guarded by a watchdog: each
 * load arms a timeout, a pageReady bridge message disarms it, and failures escalate from one
 * cache-busted reload to rebuilding the WebView, until recovery is stopped for good. Editor
 * operations and replies run on a main-looper Handler, while dictionary and handwriting work runs
 * on one background HandlerThread. Counter and timestamp tokens let delayed tasks see that they
 * have gone stale.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout

import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toLowerCase

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only one instance at a time is published through currentInputMethodService.
 * kbCoreQueryGeneration is the one field that tasks on the query thread compare against, which is
 * why it is an AtomicLong while the other fields are plain vars.
 */
open class YanshuoInputMethodService : InputMethodService() {
    private var webView: WebView? = null
    private var keyboardContainer: FrameLayout? = null
    private var rootView: LinearLayout? = null
    /**
     * Set only when EXP_TALL_IME_WINDOW is on; it takes the leftover window height above the
     * keyboard frame.
     */
    private var tallWindowSpacer: View? = null
    private var currentKeyboardHeightDp: Int = 0
    /**
     * True from onCreateInputView or onStartInputView until the next onFinishInputView or
     * onWindowHidden. callback() drops every reply to the page while it is false, and delayed
     * tasks check it before they act.
     */
    private var inputViewVisible: Boolean = false
    /**
     * This counter and the next two are each incremented to invalidate delayed tasks that captured
     * an older value; a task acts only when its captured copy still equals the field.
     */
    private var textChangeEventToken: Long = 0L
    private var keyboardReloadRetryToken: Long = 0L
    private var webViewForegroundToken: Long = 0L
    /**
     * Allows at most one WebView rebuild through forceWebViewForeground per visible session.
     * onStartInputView clears it only when the keyboard was hidden before.
     */
    private var webViewRecreatedInVisibleSession: Boolean = false
    /**
     * This value and the next are the reload token and keyboard version last loaded.
     * reloadKeyboardWebViewIfNeeded compares the stored values against them to decide whether to
     * reload.
     */
    private var appliedH5ReloadToken: String = ""
    private var appliedKeyboardVersion: String = ""
    private var bootHandler: Handler? = null
    private var queryHandlerThread: HandlerThread? = null
    private var queryHandler: Handler? = null
    /**
     * Set to the current time both when the watchdog is armed and when it is cancelled, so a
     * pending watchdog whose captured value differs exits without acting.
     */
    private var bootWatchdogToken: Long = 0L
    /**
     * This flag and the next three track recovery for the current page load: whether pageReady
     * arrived, whether the single plain reload was already spent, whether the page finished
     * loading without pageReady, and whether recovery has stopped for good.
     */
    private var pageReadyReceived: Boolean = false
    private var bootReloadAttempted: Boolean = false
    private var webDidFinishWithoutPageReady: Boolean = false
    private var webRecoveryStopped: Boolean = false
    /**
     * The base URL of the last load, before cacheBustedUrl is applied. Reloads reuse it, and
     * handleBridgeMessage checks it before it acts on any message.
     */
    private var currentLoadBaseUrl: String = ""
    private var webLoadStartMs: Long = 0L
    private var inputViewCreateStartMs: Long = 0L
    /**
     * Generation of kbCore queries. Bumping it makes queued or running queries answer "superseded"
     * instead of returning candidates.
     */
    private val kbCoreQueryGeneration = AtomicLong(0)
    /**
     * Set under memory pressure while the keyboard is shown, so the handwriting model is released
     * at the next hide instead of while it may be in use.
     */
    private var handwritingReleaseAfterHidePending: Boolean = false

    override fun onCreate() {
        val startMs = toLong(Date.now())
        // Called before super.onCreate and so before any WebView is built in this process.
        configureKeyboardProcessWebViewDataDir()
        super.onCreate()
        currentInputMethodService = this
        YanshuoKeyboardBootTrace.startNewSession(this)
        YanshuoKeyboardBootTrace.append("onCreate", JSONObject())
        preloadKeySounds()
        // Warmup is queued on the query thread, so any dictionary query that arrives later runs
        // after it.
        scheduleNativeDictWarmup()
        Log.w("YanshuoKeyboardPerf", "service onCreate costMs=" + elapsedMsSince(startMs))
    }

    override fun onDestroy() {
        // Bumping the generation and starting a new pipeline request first makes in-flight kbCore
        // queries answer "superseded" rather than deliver results.
        kbCoreQueryGeneration.incrementAndGet()
        beginKBCorePipelineRequest()
        try {
            YanshuoHandwritingRecognizer.releaseModel()
        } catch (error: Exception) {
            Log.w("YanshuoKeyboardPerf", "release handwriting onDestroy failed: " + errorMessage(error, "release_failed"))
        }
        // Cleared only if it still points at this instance, so a newer service's registration is
        // not wiped.
        if (currentInputMethodService == this) {
            currentInputMethodService = null
        }
        cancelBootWatchdog()
        // quitSafely lets tasks that are already due finish but drops delayed ones.
        shutdownQueryHandler()
        YanshuoKeyboardBootTrace.finalizeIfNeeded(this, "service_destroy")
        YanshuoKeyboardSoundPlayer.release()
        // The WebView is destroyed and all view references nulled last; pending main-looper posts
        // that read webView or keyboardContainer then see null and return.
        webView?.destroy()
        webView = null
        rootView = null
        tallWindowSpacer = null
        keyboardContainer = null
        super.onDestroy()
    }

    override fun onEvaluateFullscreenMode(): Boolean {
        // In the tall window the keyboard never enters fullscreen extract mode, because the window
        // already spans the display.
        if (EXP_TALL_IME_WINDOW) {
            return false
        }
        return super.onEvaluateFullscreenMode()
    }

    override fun onConfigureWindow(win: Window, isFullscreen: Boolean, isCandidatesOnly: Boolean) {
        super.onConfigureWindow(win, isFullscreen, isCandidatesOnly)
        if (!EXP_TALL_IME_WINDOW) {
            return
        }
        try {
            // Expand the dialog-backed IME window to the full display height.
            win.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // The transparent background lets the app show through the part of the tall window
            // above the keyboard. A failure is only logged, which leaves the default window layout
            // in place.
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (error: Exception) {
            Log.w(
                "YanshuoKeyboardInsets",
                "onConfigureWindow tall window failed: " + errorMessage(error, "unknown"),
            )
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The condition holds for RUNNING_LOW, RUNNING_CRITICAL and every level from
        // TRIM_MEMORY_MODERATE upward, such as COMPLETE. RUNNING_MODERATE, UI_HIDDEN and
        // BACKGROUND fall below MODERATE and match neither equality, so they trim nothing.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level == TRIM_MEMORY_RUNNING_LOW ||
            level >= TRIM_MEMORY_MODERATE
        ) {
            try {
                val payload = androidNativePinyinEngine.trimMappedCachesForMemoryPressure()
                Log.w(
                    "YanshuoKeyboardPerf",
                    "onTrimMemory level=" + level +
                        " releasedSimple=" + payload.optInt("releasedSimpleTrieSlices", 0) +
                        " releasedMixed=" + payload.optInt("releasedMixedIndexSlices", 0),
                )
            } catch (error: Exception) {
                Log.w("YanshuoKeyboardPerf", "onTrimMemory trim failed: " + errorMessage(error, "trim_failed"))
            }
            // The handwriting model is never released here while the keyboard is visible; the flag
            // defers the release to onFinishInputView or onWindowHidden.
            handwritingReleaseAfterHidePending = true
            if (inputViewVisible) {
                Log.w("YanshuoKeyboardPerf", "onTrimMemory pending handwriting release after hide")
            } else {
                releaseHandwritingModelIfPendingAfterHide()
            }
        }
    }

    private fun releaseHandwritingModelIfPendingAfterHide() {
        if (!handwritingReleaseAfterHidePending) {
            return
        }
        // The flag is cleared before the release is tried, so a failed release is logged once and
        // not retried at the next hide.
        handwritingReleaseAfterHidePending = false
        try {
            YanshuoHandwritingRecognizer.releaseModel()
            Log.w("YanshuoKeyboardPerf", "released handwriting model after hide (memory pressure)")
        } catch (error: Exception) {
            Log.w("YanshuoKeyboardPerf", "release handwriting after hide failed: " + errorMessage(error, "release_failed"))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // When a view exists and is shown, the stored height is reapplied so the container gets a
        // fresh pixel value after the change. The page is told about the change in every case.
        if (inputViewVisible && keyboardContainer != null) {
            applyPersistedKeyboardHeightIfNeeded()
        }
        dispatchInputViewLifecycle("configurationChanged")
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        val startMs = toLong(Date.now())
        super.onStartInputView(info, restarting)
        // The per-session rebuild limit resets only when coming from a hidden state, so a restart
        // inside one visible session keeps it.
        if (!inputViewVisible) {
            webViewRecreatedInVisibleSession = false
        }
        inputViewVisible = true
        // Height and background are set before any reload, so a page that loads now starts at the
        // right size.
        applyPersistedKeyboardHeightIfNeeded()
        applyKeyboardContainerBackground()
        reloadKeyboardWebViewIfNeeded()
        recoverOnInputStart()
        scheduleKeyboardWebViewForegroundRecovery("onStartInputView")
        dispatchInputViewLifecycle("onShow")
        Log.w(
            "YanshuoKeyboardPerf",
            "onStartInputView costMs=" + elapsedMsSince(startMs) +
                " restarting=" + restarting +
                " inputType=" + info.inputType,
        )
    }

    override fun onWindowShown() {
        super.onWindowShown()
        scheduleKeyboardWebViewForegroundRecovery("onWindowShown")
    }

    /**
     * onFinishInputView and onWindowHidden can both run for one hide. Only the first sends onHide,
     * because inputViewVisible is already false for the second. Both cancel kbCore work, release a
     * deferred handwriting model, and bump the retry and foreground tokens so pending reload
     * retries and resume passes become no-ops.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        Log.w(
            "YanshuoKeyboardPerf",
            "onFinishInputView finishingInput=" + finishingInput +
                " inputViewVisibleBefore=" + inputViewVisible +
                " webView=" + describeCurrentWebViewState(),
        )
        kbCoreQueryGeneration.incrementAndGet()
        beginKBCorePipelineRequest()
        if (inputViewVisible) {
            dispatchInputViewLifecycle("onHide")
        }
        releaseHandwritingModelIfPendingAfterHide()
        inputViewVisible = false
        keyboardReloadRetryToken += 1L
        webViewForegroundToken += 1L
        super.onFinishInputView(finishingInput)
    }

    override fun onWindowHidden() {
        Log.w(
            "YanshuoKeyboardPerf",
            "onWindowHidden inputViewVisibleBefore=" + inputViewVisible +
                " webView=" + describeCurrentWebViewState(),
        )
        kbCoreQueryGeneration.incrementAndGet()
        beginKBCorePipelineRequest()
        if (inputViewVisible) {
            dispatchInputViewLifecycle("onHide")
        }
        releaseHandwritingModelIfPendingAfterHide()
        inputViewVisible = false
        keyboardReloadRetryToken += 1L
        webViewForegroundToken += 1L
        super.onWindowHidden()
    }

    private fun scheduleKeyboardWebViewForegroundRecovery(reason: String) {
        // The WebView is resumed at once and again 32, 120 and 280 ms later. Each delayed pass
        // runs only if no later schedule or hide has changed the token. For example,
        // onStartInputView followed by onWindowShown within 32 ms leaves only the second call's
        // delayed passes live.
        webViewForegroundToken += 1L
        val token = webViewForegroundToken
        resumeKeyboardWebView("$reason:immediate")
        getBootHandler().postDelayed({
            if (token == webViewForegroundToken && inputViewVisible) {
                resumeKeyboardWebView("$reason:delay32")
            }
        }, 32)
        getBootHandler().postDelayed({
            if (token == webViewForegroundToken && inputViewVisible) {
                resumeKeyboardWebView("$reason:delay120")
            }
        }, 120)
        getBootHandler().postDelayed({
            if (token == webViewForegroundToken && inputViewVisible) {
                resumeKeyboardWebView("$reason:delay280")
            }
        }, 280)
    }

    /**
     * The current foreground token is captured before posting to the main looper, so a hide
     * between the call and the post makes it a no-op. Without allowRecreate the existing WebView
     * is detached and reattached. With allowRecreate, at most one rebuild happens per visible
     * session and later requests are logged and dropped.
     */
    open fun forceWebViewForeground(reason: String, allowRecreate: Boolean) {
        val token = webViewForegroundToken
        getBootHandler().post {
            if (!inputViewVisible || token != webViewForegroundToken) {
                Log.w("YanshuoKeyboardPerf", "forceWebViewForeground skipped stale reason=$reason")
                return@post
            }
            Log.w(
                "YanshuoKeyboardPerf",
                "forceWebViewForeground reason=$reason allowRecreate=$allowRecreate webView=${describeCurrentWebViewState()}",
            )
            if (!allowRecreate) {
                reattachKeyboardWebView("$reason:force", token)
                return@post
            }
            if (webViewRecreatedInVisibleSession) {
                Log.w("YanshuoKeyboardPerf", "forceWebViewForeground recreate skipped sessionLimit reason=$reason")
                return@post
            }
            webViewRecreatedInVisibleSession = true
            Log.w("YanshuoKeyboardPerf", "forceWebViewForeground recreate reason=$reason")
            recreateKeyboardWebView("forceForeground:$reason")
        }
    }

    private fun resumeKeyboardWebView(reason: String) {
        // Returns quietly with no WebView; an exception in any step is logged and the remaining
        // steps are skipped.
        val view = webView ?: return
        try {
            val before = describeWebViewState(view)
            view.onResume()
            view.resumeTimers()
            view.visibility = View.VISIBLE
            view.invalidate()
            view.requestLayout()
            Log.w("YanshuoKeyboardPerf", "resumeKeyboardWebView reason=$reason before=$before after=${describeWebViewState(view)}")
        } catch (error: Exception) {
            Log.w("YanshuoKeyboard", "resumeKeyboardWebView failed reason=$reason err=${errorMessage(error, "unknown")}")
        }
    }

    /**
     * Detaches the WebView, paused and invisible, then re-adds it to the same container 32 ms
     * later on the main looper. Nothing is touched when the WebView sits in some other parent.
     */
    private fun reattachKeyboardWebView(reason: String, requestToken: Long) {
        val view = webView ?: return
        val container = keyboardContainer ?: return
        try {
            applyKeyboardContainerBackground()
            val before = describeWebViewState(view)
            val currentParent = view.parent
            if (currentParent != null && currentParent !== container) {
                Log.w("YanshuoKeyboard", "reattachKeyboardWebView skipped unexpectedParent reason=$reason")
                return
            }
            view.onPause()
            view.visibility = View.INVISIBLE
            if (currentParent === container) {
                container.removeView(view)
            }
            container.requestLayout()
            Log.w("YanshuoKeyboardPerf", "reattachKeyboardWebView detached reason=$reason before=$before")
            getBootHandler().postDelayed({
                try {
                    // The delayed part acts only if the same WebView and container are still
                    // current. It always re-adds the view and makes it visible, but resumes timers
                    // and lays out again only when the token and visibility show the request is
                    // still live; a stale request leaves the view visible but paused.
                    if (webView !== view || keyboardContainer !== container) {
                        return@postDelayed
                    }
                    if (view.parent == null) {
                        container.addView(view)
                    }
                    view.visibility = View.VISIBLE
                    if (requestToken != webViewForegroundToken || !inputViewVisible) {
                        Log.w("YanshuoKeyboardPerf", "reattachKeyboardWebView restored stale reason=$reason after=${describeWebViewState(view)}")
                        return@postDelayed
                    }
                    view.onResume()
                    view.resumeTimers()
                    view.invalidate()
                    view.requestLayout()
                    container.requestLayout()
                    Log.w("YanshuoKeyboardPerf", "reattachKeyboardWebView attached reason=$reason after=${describeWebViewState(view)}")
                } catch (error: Exception) {
                    Log.w("YanshuoKeyboard", "reattachKeyboardWebView attach failed reason=$reason err=${errorMessage(error, "unknown")}")
                }
            }, 32)
        } catch (error: Exception) {
            Log.w("YanshuoKeyboard", "reattachKeyboardWebView failed reason=$reason err=${errorMessage(error, "unknown")}")
        }
    }

    private fun describeCurrentWebViewState(): String {
        val view = webView ?: return "null"
        return describeWebViewState(view)
    }

    private fun applyKeyboardContainerBackground() {
        val color = resolveKeyboardContainerBackgroundColor()
        // In tall mode only the container is painted, so the spacer area above it stays
        // see-through; otherwise the root and container share the resolved color.
        if (EXP_TALL_IME_WINDOW) {
            // Keep the tall IME window transparent outside the keyboard container.
            rootView?.setBackgroundColor(Color.TRANSPARENT)
            tallWindowSpacer?.setBackgroundColor(Color.TRANSPARENT)
            keyboardContainer?.setBackgroundColor(color)
        } else {
            rootView?.setBackgroundColor(color)
            keyboardContainer?.setBackgroundColor(color)
        }
    }

    /**
     * Builds a one-line state summary for the logs; any exception while reading the view becomes a
     * state_error string instead of propagating.
     */
    private fun describeWebViewState(view: WebView): String {
        return try {
            val url = view.url ?: ""
            "visibility=" + view.visibility +
                " isShown=" + view.isShown +
                " width=" + view.width +
                " height=" + view.height +
                " hasWindowToken=" + (view.windowToken != null) +
                " hasParent=" + (view.parent != null) +
                " url=" + url
        } catch (error: Exception) {
            "state_error=" + errorMessage(error, "unknown")
        }
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Each selection change schedules a debounced textChanged event rather than sending one at
        // once.
        scheduleInputTextChangedEvent()
    }

    /**
     * Sets the content and visible top insets to the keyboard's top edge, so the app's area ends
     * at the keyboard even when the window is taller. Fullscreen mode keeps the framework values.
     */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        if (isFullscreenMode) {
            return
        }
        val measuredTop = if (EXP_TALL_IME_WINDOW) {
            // Prefer the container's on-screen position; fall back when it is not laid out yet.
            var top = YanshuoKeyboardInsets.peekRootLocY(keyboardContainer)
            if (top <= 0) {
                top = YanshuoKeyboardInsets.resolveKeyboardTopFallback(
                    keyboardContainer,
                    rootView,
                    outInsets.visibleTopInsets,
                    outInsets.contentTopInsets,
                )
            }
            top
        } else {
            YanshuoKeyboardInsets.resolveKeyboardTop(rootView, outInsets.visibleTopInsets, outInsets.contentTopInsets)
        }
        // A positive measured top overrides both insets. Otherwise, when the framework's visible
        // inset is positive, only the content inset is copied from it.
        if (measuredTop > 0) {
            outInsets.contentTopInsets = measuredTop
            outInsets.visibleTopInsets = measuredTop
            return
        }
        if (outInsets.visibleTopInsets > 0) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets
        }
    }

    private fun dispatchInputViewLifecycle(event: String) {
        // The payload always carries the event name and a landscape flag, computed as pixel width
        // greater than height, for example 2400 by 1080 gives true.
        val metrics = getResources().getDisplayMetrics()
        val payload = JSONObject()
            .put("event", event)
            .put("isLandscape", metrics.widthPixels > metrics.heightPixels)
        val normalized = event.toLowerCase()
        // Only onShow and textChanged, compared in lower case, also carry editor traits, so hide
        // and configuration events stay small.
        if (normalized == "onshow" || normalized == "textchanged") {
            val editorInfo = getCurrentInputEditorInfo()
            val imeOptions = editorInfo?.imeOptions ?: 0
            val inputType = editorInfo?.inputType ?: 0
            val imeAction = toInt(imeOptions) and EditorInfo.IME_MASK_ACTION
            val returnKeyType = androidImeActionToReturnKeyType(imeAction, inputType, imeOptions)
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            val inputClass = inputType and InputType.TYPE_MASK_CLASS
            // isSecure is true only for the text password, visible password and web password
            // variations and for the number password variation. For example, inputType 0x81 masks
            // to class 0x1 (text) and variation 0x80 (password), giving true, and canSendDirectly
            // is true only when returnKeyType is "send".
            val isSecure = when (inputClass) {
                InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                else -> false
            }
            payload
                .put("inputType", inputType)
                .put("isSecure", isSecure)
                .put("isSecureTextEntry", isSecure)
                .put("returnKeyType", returnKeyType)
                .put("keyboardReturnKeyType", returnKeyType)
                .put("androidImeAction", imeAction)
                .put("canSendDirectly", returnKeyType == "send")
        }
        val payloadText = payload.toString()
        // Store the traits for the page and forward them if keyboardEvent is already defined.
        val script = "(function(){try{window.__kbPendingEditorTraits=$payloadText;" +
            "if(typeof window.keyboardEvent==='function'){window.keyboardEvent($payloadText);}}" +
            "catch(e){console.error(e);}})();"
        // Nothing is sent without a WebView; the script is run later on the WebView's own queue
        // through post.
        val view = webView ?: return
        view.post {
            try {
                webView!!.evaluateJavascript(script, null)
            } catch (error: Exception) {
                Log.w("YanshuoKeyboard", "skip keyboardEvent payload on unavailable WebView: ${errorMessage(error, "unknown")}")
            }
        }
    }

    private fun scheduleInputTextChangedEvent() {
        if (!inputViewVisible || webView == null) {
            return
        }
        // Debounce: each call bumps the token and waits 120 ms, so a burst of selection updates
        // yields one textChanged event, from the last call. Nothing is scheduled while hidden or
        // without a WebView.
        textChangeEventToken += 1L
        val token = textChangeEventToken
        getBootHandler().postDelayed({
            if (token != textChangeEventToken || !inputViewVisible) {
                return@postDelayed
            }
            dispatchInputViewLifecycle("textChanged")
        }, 120)
    }

    private fun reloadKeyboardWebViewIfNeeded() {
        val nextToken = getStoredH5ReloadTokenRaw()
        val nextVersion = getStoredKeyboardVersion()
        // An empty stored token or version never counts as a change, so a missing stored value
        // never triggers a reload.
        val tokenChanged = nextToken.isNotEmpty() && nextToken != appliedH5ReloadToken
        val versionChanged = nextVersion.isNotEmpty() && nextVersion != appliedKeyboardVersion
        if (!tokenChanged && !versionChanged) {
            return
        }
        val nowMs = toLong(Date.now())
        val sinceCreateMs = nowMs - inputViewCreateStartMs
        // Within INPUT_VIEW_RELOAD_SKIP_MS after onCreateInputView the reload is deferred to the
        // end of that window plus 50 ms, but never less than 50 ms. For example, if the window
        // were 1000 ms and 300 ms had passed, the retry fires after 750 ms, and only if no hide or
        // newer retry changed the token.
        if (inputViewCreateStartMs > 0L && sinceCreateMs in 0 until INPUT_VIEW_RELOAD_SKIP_MS) {
            Log.w("YanshuoKeyboardPerf", "keyboardWebViewReload skipped reason=recent_create_input_view sinceCreateMs=$sinceCreateMs")
            keyboardReloadRetryToken += 1L
            val token = keyboardReloadRetryToken
            val delayMs = (INPUT_VIEW_RELOAD_SKIP_MS - sinceCreateMs + 50L).coerceAtLeast(50L)
            getBootHandler().postDelayed({
                if (token == keyboardReloadRetryToken && inputViewVisible && webView != null) {
                    reloadKeyboardWebViewIfNeeded()
                }
            }, delayMs)
            return
        }
        // The applied values are updated before any reload, so a second call with the same stored
        // values returns at the early check instead of reloading again.
        val previousVersion = appliedKeyboardVersion
        if (tokenChanged) {
            appliedH5ReloadToken = nextToken
        }
        if (versionChanged) {
            appliedKeyboardVersion = nextVersion
        }
        // A version seen for the first time, with no earlier applied version and no token change,
        // is only recorded and causes no reload.
        if (previousVersion.length == 0 && !tokenChanged) {
            return
        }
        val h5Url = getStoredH5Url()
        val reason = if (tokenChanged && versionChanged) {
            "token_and_version"
        } else if (tokenChanged) {
            "reload_token"
        } else {
            "keyboard_version"
        }
        YanshuoKeyboardBootTrace.append(
            "keyboardWebViewReload",
            JSONObject()
                .put("reason", reason)
                .put("token", nextToken)
                .put("version", nextVersion)
                .put("url", h5Url),
        )
        Log.w("YanshuoKeyboardPerf", "keyboardWebViewReload reason=$reason version=$nextVersion")
        // Dictionaries are reloaded only when the version moves from one known value to another.
        if (versionChanged && previousVersion.isNotEmpty()) {
            scheduleNativeDictReload("keyboard_version:$previousVersion->$nextVersion")
        }
        if (webView != null) {
            reloadKeyboardUrl(h5Url)
        }
    }

    /**
     * Builds a vertical LinearLayout root. In tall mode it fills the window and a weight-1 spacer
     * of height 0 takes all height the keyboard frame leaves free, which pushes the frame to the
     * bottom; otherwise the root wraps the frame. The frame's pixel height comes from the
     * persisted dp value through normalizeKeyboardHeightPx, and inputViewVisible is set here as
     * well as in onStartInputView.
     */
    override fun onCreateInputView(): View {
        val startMs = toLong(Date.now())
        inputViewCreateStartMs = startMs
        inputViewVisible = true
        currentKeyboardHeightDp = persistedKeyboardHeightDp()
        val context = this
        val heightPx = normalizeKeyboardHeightPx(context, currentKeyboardHeightDp)
        val container = LinearLayout(context)
        rootView = container
        container.orientation = LinearLayout.VERTICAL
        if (EXP_TALL_IME_WINDOW) {
            container.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            container.setBackgroundColor(Color.TRANSPARENT)

            val spacer = View(context)
            tallWindowSpacer = spacer
            spacer.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
            ).apply {
                weight = 1f
            }
            spacer.setBackgroundColor(Color.TRANSPARENT)
            container.addView(spacer)
        } else {
            tallWindowSpacer = null
            container.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        val frame = FrameLayout(context)
        keyboardContainer = frame
        frame.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx,
        )
        frame.minimumHeight = heightPx
        applyKeyboardContainerBackground()

        // A WebView from an earlier input view (e.g. before a rotation) is removed and destroyed.
        val oldWebView = webView
        if (oldWebView != null) {
            (oldWebView.parent as? ViewGroup)?.removeView(oldWebView)
            oldWebView.destroy()
        }
        val view = buildWebView()
        webView = view
        frame.addView(view)
        // Recording the current token and version as applied keeps the next
        // reloadKeyboardWebViewIfNeeded from reloading the page that is loaded just below.
        appliedH5ReloadToken = getStoredH5ReloadTokenRaw()
        appliedKeyboardVersion = getStoredKeyboardVersion()
        loadWebViewUrl(getStoredH5Url(), "create_input_view")
        container.addView(frame)
        Log.w(
            "YanshuoKeyboardPerf",
            "onCreateInputView costMs=" + elapsedMsSince(startMs) +
                " height=" + heightPx +
                " heightDp=" + currentKeyboardHeightDp +
                " tallWindow=" + EXP_TALL_IME_WINDOW,
        )
        return container
    }

    /**
     * Each new WebView gets the bridge object under the name YanshuoKeyboardBridge and a
     * YanshuoWebViewClient bound to this service. Its minimum height equals the frame's pixel
     * height, so the page has a size before the first layout pass.
     */
    private fun buildWebView(): WebView {
        val startMs = toLong(Date.now())
        val heightPx = normalizeKeyboardHeightPx(this, persistedKeyboardHeightDp())
        val view = WebView(this)
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        view.minimumHeight = heightPx
        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.databaseEnabled = true
        disableWebViewAlgorithmicDarkening(settings)
        view.addJavascriptInterface(KeyboardJavascriptBridge(this), "YanshuoKeyboardBridge")
        view.webViewClient = YanshuoWebViewClient(this)
        Log.w("YanshuoKeyboardPerf", "buildWebView costMs=" + elapsedMsSince(startMs))
        return view
    }

    /**
     * Resets every recovery flag, including webRecoveryStopped, so each explicit load gets a fresh
     * recovery budget. When the entry is not available, recovery is stopped and nothing loads.
     * Otherwise the cache-busted URL is loaded, onWebLoadStarted arms the watchdog, and
     * currentLoadBaseUrl keeps the form before cacheBustedUrl.
     */
    private fun loadWebViewUrl(rawUrl: String, reason: String) {
        val baseUrl = normalizeWebUrl(rawUrl)
        currentLoadBaseUrl = baseUrl
        pageReadyReceived = false
        webDidFinishWithoutPageReady = false
        bootReloadAttempted = false
        webRecoveryStopped = false
        YanshuoKeyboardBootTrace.markLoadContext("android_h5", baseUrl)
        YanshuoKeyboardBootTrace.append(
            "load",
            JSONObject().put("url", baseUrl).put("reason", reason),
        )
        if (!isKeyboardWebUrlAvailable(baseUrl)) {
            stopWebViewRecovery("entry_missing:$reason", baseUrl)
            return
        }
        val url = cacheBustedUrl(baseUrl)
        webLoadStartMs = toLong(Date.now())
        Log.w("YanshuoKeyboardPerf", "loadWebViewUrl start reason=$reason sinceCreateMs=" + (webLoadStartMs - inputViewCreateStartMs))
        onWebLoadStarted(url)
        webView?.loadUrl(url)
    }

    /**
     * Timing hooks: both log the time since the load started and since onCreateInputView, for
     * comparison with pageReady.
     */
    open fun onWebPageStarted(url: String) {
        val nowMs = toLong(Date.now())
        Log.w("YanshuoKeyboardPerf", "didStart sinceLoadMs=" + (nowMs - webLoadStartMs) + " sinceCreateMs=" + (nowMs - inputViewCreateStartMs))
    }

    open fun onWebPageFinishedForPerf(url: String) {
        val nowMs = toLong(Date.now())
        Log.w("YanshuoKeyboardPerf", "didFinish sinceLoadMs=" + (nowMs - webLoadStartMs) + " sinceCreateMs=" + (nowMs - inputViewCreateStartMs))
    }

    /**
     * Lazily creates one main-looper Handler. Every editor operation, bridge reply and delayed
     * recovery step in this class is posted here.
     */
    private fun getBootHandler(): Handler {
        val current = bootHandler
        if (current != null) {
            return current
        }
        val next = Handler(Looper.getMainLooper())
        bootHandler = next
        return next
    }

    /**
     * Lazily starts the single query thread; after shutdownQueryHandler the next call starts a new
     * one.
     */
    private fun ensureQueryHandler(): Handler {
        val current = queryHandler
        if (current != null) {
            return current
        }
        val thread = HandlerThread("yanshuo_kb_query")
        thread.start()
        queryHandlerThread = thread
        val handler = Handler(thread.looper)
        queryHandler = handler
        return handler
    }

    private fun shutdownQueryHandler() {
        val thread = queryHandlerThread
        queryHandler = null
        queryHandlerThread = null
        thread?.quitSafely()
    }

    /**
     * Runs task on the query thread and turns an exception into an ok:false, native:true error
     * JSON. The resulting string is then posted to the main looper for callback, so each task that
     * runs replies once, unless callback drops the reply because the keyboard is hidden.
     */
    private fun runDictQuery(obj: JSONObject, task: () -> String) {
        ensureQueryHandler().post {
            val result = try {
                task()
            } catch (error: Exception) {
                JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", errorMessage(error, "query_failed"))
                    .toString()
            }
            getBootHandler().post {
                callback(obj, result)
            }
        }
    }

    private fun scheduleNativeDictWarmup() {
        ensureQueryHandler().post {
            try {
                // A missing dictionary root only logs; queries later report dict_not_found on
                // their own.
                val dictRoot = resolveDefaultDictRoot()
                if (dictRoot == null) {
                    Log.w("YanshuoKeyboardPerf", "native dict warmup skipped: dict_not_found")
                    return@post
                }
                val payload = androidNativePinyinEngine.prepare(dictRoot)
                Log.w(
                    "YanshuoKeyboardPerf",
                    "native dict prepare ok=" + payload.optBoolean("ok", false) +
                        " mappedSimple=" + payload.optInt("mappedSimpleTrieSlices", 0) +
                        " mappedMixed=" + payload.optInt("mappedMixedIndexSlices", 0) +
                        " dictRoot=" + dictRoot.absolutePath
                )
            } catch (error: Exception) {
                Log.w("YanshuoKeyboardPerf", "native dict warmup failed: " + errorMessage(error, "warmup_failed"))
            }
        }
    }

    private fun scheduleNativeDictReload(reason: String) {
        ensureQueryHandler().post {
            try {
                // releaseAll runs first, so even when the root then turns out to be missing the
                // engine is left empty rather than on the old dictionary.
                androidNativePinyinEngine.releaseAll()
                val dictRoot = resolveDefaultDictRoot()
                if (dictRoot == null) {
                    Log.w("YanshuoKeyboardPerf", "native dict reload skipped after release: dict_not_found reason=$reason")
                    return@post
                }
                val payload = androidNativePinyinEngine.prepare(dictRoot)
                Log.w(
                    "YanshuoKeyboardPerf",
                    "native dict reload reason=$reason ok=" + payload.optBoolean("ok", false) +
                        " dictRoot=" + dictRoot.absolutePath
                )
            } catch (error: Exception) {
                Log.w("YanshuoKeyboardPerf", "native dict reload failed: " + errorMessage(error, "dict_reload_failed") + " reason=$reason")
            }
        }
    }

    /**
     * Arms one timeout of BOOT_WATCHDOG_TIMEOUT_MS. When it fires it exits if the captured time
     * token no longer matches or pageReady arrived; otherwise it goes through
     * reloadKeyboardWebView, which spends the one plain reload or rebuilds the WebView.
     */
    private fun scheduleBootWatchdog() {
        cancelBootWatchdog()
        bootWatchdogToken = toLong(Date.now())
        val token = bootWatchdogToken
        getBootHandler().postDelayed({
            if (token != bootWatchdogToken || pageReadyReceived) {
                return@postDelayed
            }
            YanshuoKeyboardBootTrace.append(
                "pageReadyTimeout",
                JSONObject().put("url", currentLoadBaseUrl),
            )
            reloadKeyboardWebView("pageReadyTimeout")
        }, BOOT_WATCHDOG_TIMEOUT_MS)
    }

    /**
     * Cancelling just replaces the token; the posted runnable stays queued and finds a mismatch
     * when it runs.
     */
    private fun cancelBootWatchdog() {
        bootWatchdogToken = toLong(Date.now())
    }

    private fun markWebPageReady() {
        pageReadyReceived = true
        cancelBootWatchdog()
        // Restoring the reload budget means a later failure on this page gets one plain reload
        // again before a rebuild.
        bootReloadAttempted = false
        val nowMs = toLong(Date.now())
        Log.w("YanshuoKeyboardPerf", "pageReady sinceLoadMs=" + (nowMs - webLoadStartMs) + " sinceCreateMs=" + (nowMs - inputViewCreateStartMs))
    }

    open fun onWebLoadStarted(url: String) {
        pageReadyReceived = false
        webDidFinishWithoutPageReady = false
        scheduleBootWatchdog()
    }

    open fun onWebPageFinished() {
        if (!pageReadyReceived) {
            // A finished load without pageReady is remembered so the next onStartInputView reloads
            // the page.
            webDidFinishWithoutPageReady = true
        }
    }

    open fun onWebReceivedError(url: String, errorCode: Int) {
        YanshuoKeyboardBootTrace.append(
            "didFail",
            JSONObject().put("url", url).put("errorCode", errorCode),
        )
        // When the entry itself is gone, recovery stops instead of reloading a URL that cannot
        // load.
        if (!isKeyboardWebUrlAvailable(currentLoadBaseUrl)) {
            stopWebViewRecovery("received_error_entry_missing:$errorCode", currentLoadBaseUrl)
            return
        }
        reloadKeyboardWebView("received_error:$errorCode")
    }

    open fun onWebRenderProcessGone() {
        YanshuoKeyboardBootTrace.append("webContentTerminated", JSONObject())
        // A lost render process cannot be reloaded in place, so the WebView is always rebuilt
        // here.
        recreateKeyboardWebView("render_process_gone")
    }

    /**
     * Does nothing once the page has reported ready. A missing WebView is rebuilt and a page that
     * finished without pageReady is reloaded, while a load still in progress is left to the
     * watchdog.
     */
    open fun recoverOnInputStart() {
        if (pageReadyReceived) {
            return
        }
        if (webView == null) {
            recreateKeyboardWebView("input_start_missing_webview")
            return
        }
        if (webDidFinishWithoutPageReady) {
            reloadKeyboardWebView("input_start_without_page_ready")
        }
    }

    /**
     * Escalation: the first failure after a load reloads the same base URL with a fresh
     * cache-busted query and re-arms the watchdog; the next failure rebuilds the WebView with
     * ":reload_exhausted" added to the reason. For example, the watchdog fires and reloads, then
     * fires again and rebuilds, and loadWebViewUrl inside the rebuild resets the budget. Once
     * recovery has stopped, calls are only traced.
     */
    open fun reloadKeyboardWebView(reason: String) {
        if (webRecoveryStopped) {
            YanshuoKeyboardBootTrace.append(
                "recoverySkipped",
                JSONObject().put("reason", reason).put("url", currentLoadBaseUrl),
            )
            return
        }
        val rawUrl = if (currentLoadBaseUrl.length > 0) currentLoadBaseUrl else getStoredH5Url()
        if (!isKeyboardWebUrlAvailable(rawUrl)) {
            stopWebViewRecovery("reload_entry_missing:$reason", rawUrl)
            return
        }
        if (!bootReloadAttempted) {
            bootReloadAttempted = true
            YanshuoKeyboardBootTrace.append("pageReadyTimeoutReload", JSONObject().put("reason", reason))
            pageReadyReceived = false
            cancelBootWatchdog()
            val reloadUrl = cacheBustedUrl(rawUrl)
            onWebLoadStarted(reloadUrl)
            webView?.loadUrl(reloadUrl)
            return
        }
        recreateKeyboardWebView("$reason:reload_exhausted")
    }

    /**
     * Uses the stored H5 URL rather than currentLoadBaseUrl, and does nothing when recovery has
     * stopped or the entry is missing. With no container yet it returns after tracing. Otherwise
     * the old WebView is removed and destroyed before a new one is built, added, loaded and
     * resumed.
     */
    open fun recreateKeyboardWebView(reason: String) {
        val h5Url = getStoredH5Url()
        if (webRecoveryStopped || !isKeyboardWebUrlAvailable(h5Url)) {
            stopWebViewRecovery("recreate_entry_missing:$reason", h5Url)
            return
        }
        YanshuoKeyboardBootTrace.append("recreateWebView", JSONObject().put("reason", reason))
        val container = keyboardContainer ?: return
        cancelBootWatchdog()
        YanshuoKeyboardSoundPlayer.release()
        val oldWebView = webView
        if (oldWebView != null) {
            container.removeView(oldWebView)
            oldWebView.destroy()
        }
        webView = null
        pageReadyReceived = false
        webDidFinishWithoutPageReady = false
        bootReloadAttempted = false
        val newWebView = buildWebView()
        webView = newWebView
        container.addView(newWebView)
        loadWebViewUrl(h5Url, reason)
        resumeKeyboardWebView("recreateKeyboardWebView:$reason")
    }

    /**
     * Terminal state: with webRecoveryStopped and bootReloadAttempted both true,
     * reloadKeyboardWebView and recreateKeyboardWebView do nothing until a later loadWebViewUrl
     * clears the stop.
     */
    private fun stopWebViewRecovery(reason: String, url: String) {
        webRecoveryStopped = true
        cancelBootWatchdog()
        pageReadyReceived = false
        webDidFinishWithoutPageReady = false
        bootReloadAttempted = true
        YanshuoKeyboardBootTrace.append(
            "recoveryStopped",
            JSONObject().put("reason", reason).put("url", url),
        )
        Log.e("YanshuoKeyboard", "stop WebView recovery reason=$reason url=$url")
    }

    /**
     * The in-memory height wins once it reaches MIN_KEYBOARD_HEIGHT_DP. Before that, for example 0
     * at service start, the stored value is parsed, with DEFAULT_KEYBOARD_HEIGHT_DP as fallback.
     */
    private fun persistedKeyboardHeightDp(): Int {
        if (currentKeyboardHeightDp >= MIN_KEYBOARD_HEIGHT_DP) {
            return clampKeyboardHeightDp(currentKeyboardHeightDp)
        }
        return parseKeyboardHeightDp(
            readSharedKvValue(DEFAULT_APP_GROUP, KEYBOARD_LOCAL_HEIGHT_KEY, false),
            DEFAULT_KEYBOARD_HEIGHT_DP,
        )
    }

    private fun applyPersistedKeyboardHeightIfNeeded() {
        updateKeyboardHeight(persistedKeyboardHeightDp())
    }

    /**
     * Clamps the height, writes it to shared storage only when it changed, and always posts a
     * relayout. The posted block rereads keyboardContainer and webView, so it sizes whichever
     * views exist when it runs, even if they were rebuilt in between; with no container at call
     * time nothing is posted.
     */
    open fun updateKeyboardHeight(heightDp: Int) {
        val normalizedDp = clampKeyboardHeightDp(heightDp)
        val changed = currentKeyboardHeightDp != normalizedDp
        currentKeyboardHeightDp = normalizedDp
        if (changed) {
            try {
                writeSharedKvValue(DEFAULT_APP_GROUP, KEYBOARD_LOCAL_HEIGHT_KEY, normalizedDp.toString())
            } catch (error: Exception) {
                Log.w("YanshuoKeyboard", "persist keyboard height failed: " + errorMessage(error, "unknown"))
            }
        }
        val height = normalizeKeyboardHeightPx(this, normalizedDp)
        val container = keyboardContainer
        if (container != null) {
            container.post {
                val currentContainer = keyboardContainer
                if (currentContainer != null) {
                    currentContainer.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height,
                    )
                    currentContainer.minimumHeight = height
                    currentContainer.requestLayout()
                }
                val currentWebView = webView
                if (currentWebView != null) {
                    currentWebView.minimumHeight = height
                    currentWebView.requestLayout()
                }
                rootView?.requestLayout()
            }
        }
    }

    /**
     * Posted to the main looper; it closes the current boot trace session and opens a new one
     * before loading, so each explicit reload gets its own trace.
     */
    open fun reloadKeyboardUrl(url: String) {
        getBootHandler().post {
            val appContext = this
            YanshuoKeyboardBootTrace.finalizeIfNeeded(appContext, "reload_url")
            YanshuoKeyboardSoundPlayer.release()
            YanshuoKeyboardBootTrace.startNewSession(appContext)
            cancelBootWatchdog()
            pageReadyReceived = false
            bootReloadAttempted = false
            loadWebViewUrl(url, "reload_url")
        }
    }

    /**
     * A failed preload is ignored; key sounds are not needed for the keyboard to start.
     */
    open fun preloadKeySounds() {
        try {
            YanshuoKeyboardSoundPlayer.preload(
                this,
                getStoredH5Url(),
                getGroupPath(DEFAULT_APP_GROUP),
            )
        } catch (error: Exception) {
        }
    }

    open fun webViewRef(): WebView? {
        return webView
    }

    /**
     * window.YanshuoKeyboardBridge is the object that buildWebView registers. A missing or empty
     * argument becomes the string '{}'.
     */
    open fun injectBridge(v: WebView) {
        // Route window.messageHandlers.bridge calls to the native YanshuoKeyboardBridge interface.
        val script = "(function(){" +
            "if(!window.messageHandlers)window.messageHandlers={};" +
            "window.messageHandlers.bridge=function(jsonStr){" +
                "window.YanshuoKeyboardBridge.bridge(String(jsonStr||'{}'));" +
            "};" +
        "})();"
        v.evaluateJavascript(script, null)
    }

    /**
     * Each message is a JSON object whose opt field picks the action, and replies reach the page
     * through callback using the object's callback field. Messages are dropped unless
     * isTrustedKeyboardFileUrl accepts currentLoadBaseUrl. Unknown opts still get ok, while text
     * edits, hideKeyboard, nextInputMode and kbCoreCancel send no reply. Any exception ends
     * handling without a reply.
     */
    open fun handleBridgeMessage(jsonStr: String) {
        if (!isTrustedKeyboardFileUrl(currentLoadBaseUrl)) {
            Log.e("YanshuoKeyboard", "blocked bridge call from untrusted page: $currentLoadBaseUrl")
            return
        }
        try {
            val obj = parseJson(jsonStr)
            val opt = optString(obj, "opt")
            when (opt) {
                "getBootLogs" -> {
                    callback(obj, YanshuoKeyboardBootTrace.snapshot(this).toString())
                }
                "clearFailedBootLogs" -> {
                    clearFailedBootLogs(obj)
                    ok(obj)
                }
                "pageReady" -> {
                    handlePageReady(obj)
                    ok(obj)
                }
                "appendBootLogStage" -> {
                    appendBootLogStage(obj)
                    ok(obj)
                }
                "insertText" -> insertText(optString(obj, "txt"))
                "insertNewline" -> insertNewline()
                "deleteBackward" -> {
                    // A count below 1, including 0 or a negative number, deletes one character
                    // before the cursor.
                    val count = optInt(obj, "count", 1)
                    val deleteChars = if (count >= 1) count else 1
                    val service = this
                    getBootHandler().post {
                        val connection = service.currentInputConnection ?: return@post
                        connection.deleteSurroundingText(deleteChars, 0)
                    }
                }
                "nextInputMode" -> switchInputMethod()
                "hideKeyboard" -> requestHideSelf(0)
                "adjustTextPosition" -> adjustTextPosition(optInt(obj, "offset", 0))
                "setMarkedText" -> setMarkedText(obj)
                "unmarkText" -> {
                    val service = this
                    getBootHandler().post {
                        val connection = service.currentInputConnection ?: return@post
                        connection.finishComposingText()
                    }
                }
                "getTextInfo" -> getTextInfo(obj)
                "setData" -> setDataFromKeyboard(obj)
                "getData" -> getDataFromKeyboard(obj)
                "getDataBatch" -> getDataBatchFromKeyboard(obj)
                "removeData" -> removeDataFromKeyboard(obj)
                "setFileData" -> setFileDataFromKeyboard(obj)
                "getFileData" -> getFileDataFromKeyboard(obj)
                "removeFileData" -> removeFileDataFromKeyboard(obj)
                "setH5Url" -> setH5UrlFromKeyboard(obj)
                "preparePinyinDict" -> preparePinyinDict(obj)
                "prepareRimeT9" -> prepareRimeT9(obj)
                "getPinyinCandidates" -> getPinyinCandidates(obj)
                "queryPinyinDictService" -> queryPinyinDictService(obj)
                "queryRimeT9" -> queryRimeT9(obj)
                "queryRimePinyin" -> queryRimePinyin(obj)
                "lookupT9WordFreqBatch" -> lookupT9WordFreqBatch(obj)
                "lookupT9PathTable" -> lookupT9PathTable(obj)
                "resetRimeRecoveryBudget" -> runDictQuery(obj) {
                    YanshuoRimeCandidateEngine.resetRecoveryBudget().toString()
                }
                "trimPinyinDictCaches" -> runDictQuery(obj) {
                    androidNativePinyinEngine.trimCaches().toString()
                }
                "releasePinyinDictAll" -> runDictQuery(obj) {
                    androidNativePinyinEngine.releaseAll().toString()
                }
                "getContextSuggestions" -> getContextSuggestions(obj)
                "kbCoreQuery" -> kbCoreQuery(obj)
                "kbCoreCancel" -> {
                    // Bumping the generation makes queued kbCore tasks answer superseded; no reply
                    // is sent for the cancel itself.
                    kbCoreQueryGeneration.incrementAndGet()
                    beginKBCorePipelineRequest()
                }
                "prepareHandwritingNative" -> prepareHandwritingNative(obj)
                "recognizeHandwritingNative" -> recognizeHandwritingNative(obj)
                "releaseHandwritingNative" -> releaseHandwritingNative(obj)
                "getPastboard" -> getClipboard(obj)
                "setPastboard" -> setClipboard(obj)
                "setVibrate" -> {
                    vibrate(optLong(obj, "duration", 20L))
                    ok(obj)
                }
                "openUrl" -> {
                    openUrl(optString(obj, "url"))
                    ok(obj)
                }
                "sendNextEvent" -> {
                    sendEditorAction("next")
                    ok(obj)
                }
                "sendFinishEvent" -> {
                    sendFinishEvent()
                    ok(obj)
                }
                "sendEditorAction" -> {
                    sendEditorAction(optString(obj, "action"))
                    ok(obj)
                }
                "playKeySound" -> {
                    playKeySound(optString(obj, "keyType", "special"))
                    ok(obj)
                }
                "setKeyboardHeight" -> {
                    // A missing height asks for 300 dp, which updateKeyboardHeight then clamps.
                    updateKeyboardHeight(optInt(obj, "height", 300))
                    ok(obj)
                }
                "toInputMethodApp" -> {
                    openUrl("yanshuoapp://")
                    ok(obj)
                }
                "forceWebViewForeground" -> {
                    forceWebViewForeground(
                        optString(obj, "reason", "h5"),
                        optBoolean(obj, "allowRecreate", false),
                    )
                    ok(obj)
                }
                "debugLog" -> {
                    debugLog(optString(obj, "message"))
                    ok(obj)
                }
                else -> ok(obj)
            }
        } catch (error: Exception) {
        }
    }

    /**
     * Empty text is ignored. commitText with 1 places the cursor after the inserted text, and the
     * commit waits on the main looper until an input connection exists.
     */
    private fun insertText(text: String) {
        if (text.length <= 0) {
            return
        }
        val service = this
        getBootHandler().post {
            val connection = service.currentInputConnection ?: return@post
            connection.commitText(text, 1)
        }
    }

    private fun insertNewline() {
        val service = this
        getBootHandler().post {
            val connection = service.currentInputConnection ?: return@post
            connection.commitText("\n", 1)
        }
    }

    private fun switchInputMethod() {
        try {
            // If switching to the next input method throws, the keyboard is hidden instead.
            switchToNextInputMethod(false)
        } catch (error: Exception) {
            requestHideSelf(0)
        }
    }

    private fun adjustTextPosition(offset: Int) {
        // An offset of 0 is ignored, so no main-looper task is posted.
        if (offset == 0) {
            return
        }
        val service = this
        getBootHandler().post {
            val connection = service.currentInputConnection ?: return@post
            YanshuoKeyboardCursorMovement.move(connection, offset)
        }
    }

    /**
     * Values are read from the message before posting. A missing selectedRange means start 0,
     * length 0. A main-looper run slower than PERF_WARN_MS is logged with the text length.
     */
    private fun setMarkedText(obj: JSONObject) {
        val markedText = optString(obj, "markedText")
        val selectedRange = obj.optJSONObject("selectedRange")
        var selectionStart = 0
        var selectionLength = 0
        if (selectedRange != null) {
            selectionStart = optInt(selectedRange, "location", 0)
            selectionLength = optInt(selectedRange, "length", 0)
        }
        val highlight = optBoolean(obj, "highlight", false)
        val service = this
        getBootHandler().post {
            val startMs = toLong(Date.now())
            val connection = service.currentInputConnection ?: return@post
            YanshuoKeyboardComposingText.apply(
                connection, markedText, selectionStart, selectionLength, highlight)
            val costMs = elapsedMsSince(startMs)
            if (costMs >= PERF_WARN_MS) {
                val editorInfo = service.currentInputEditorInfo
                Log.w(
                    "YanshuoKeyboardPerf",
                    "setMarkedText slow costMs=" + costMs +
                        " textLen=" + markedText.length +
                        " inputType=" + (editorInfo?.inputType ?: 0),
                )
            }
        }
    }

    /**
     * The editor is read on the main looper and the reply is posted from there.
     */
    private fun getTextInfo(obj: JSONObject) {
        getBootHandler().post {
            callback(obj, textInfoJson())
        }
    }

    /**
     * Reads up to 120 characters before the cursor, 80 after, and the selection; each is empty
     * when there is no connection or the editor returns null. The text appears under two key names
     * each, hasText is true if any of the three is non-empty, and isSecure follows the same rule
     * as dispatchInputViewLifecycle.
     */
    private fun textInfoJson(): String {
        val startMs = toLong(Date.now())
        val connection = currentInputConnection
        val before = connection?.getTextBeforeCursor(120, 0)?.toString() ?: ""
        val after = connection?.getTextAfterCursor(80, 0)?.toString() ?: ""
        val selected = connection?.getSelectedText(0)?.toString() ?: ""
        val editorInfo = currentInputEditorInfo
        val imeOptions = editorInfo?.imeOptions ?: 0
        val inputType = editorInfo?.inputType ?: 0
        val imeAction = toInt(imeOptions) and EditorInfo.IME_MASK_ACTION
        val returnKeyType = androidImeActionToReturnKeyType(imeAction, inputType, imeOptions)
        val canSendDirectly = returnKeyType == "send"
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val isSecure = when (inputClass) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
        val payload = JSONObject()
        payload.put("ok", true)
        payload.put("textBeforeCursor", before)
        payload.put("textAfterCursor", after)
        payload.put("documentContextBeforeInput", before)
        payload.put("documentContextAfterInput", after)
        payload.put("selectedText", selected)
        payload.put("returnKeyType", returnKeyType)
        payload.put("returnKeyTypeNumber", imeAction)
        payload.put("keyboardReturnKeyType", returnKeyType)
        payload.put("androidImeAction", imeAction)
        payload.put("inputType", inputType)
        payload.put("isSecure", isSecure)
        payload.put("isSecureTextEntry", isSecure)
        payload.put("canSendDirectly", canSendDirectly)
        payload.put("hasText", before.isNotEmpty() || after.isNotEmpty() || selected.isNotEmpty())
        payload.put("hasFullAccess", true)
        val costMs = elapsedMsSince(startMs)
        if (costMs >= PERF_WARN_MS) {
            Log.w(
                "YanshuoKeyboardPerf",
                "getTextInfo slow costMs=" + costMs +
                    " beforeLen=" + before.length +
                    " afterLen=" + after.length +
                    " selectedLen=" + selected.length +
                    " inputType=" + inputType +
                    " imeAction=" + imeAction,
            )
        }
        return payload.toString()
    }

    private fun setDataFromKeyboard(obj: JSONObject) {
        val key = optString(obj, "key")
        val value = optString(obj, "value")
        // An empty key writes nothing but still replies ok.
        if (key.length > 0) {
            writeSharedKvValue(DEFAULT_APP_GROUP, key, value)
        }
        // Writing this key also invalidates the Rime engine; a failure is only logged and the
        // reply is still ok.
        if (key == "t9_rime_invalidate_token") {
            try {
                YanshuoRimeCandidateEngine.invalidate()
            } catch (error: Exception) {
                Log.w("YanshuoKeyboard", "rime invalidate failed: " + errorMessage(error, "unknown"))
            }
        }
        ok(obj)
    }

    private fun getDataFromKeyboard(obj: JSONObject) {
        val key = optString(obj, "key")
        // With an empty key or a missing stored value, org.json's put with null removes the entry,
        // so the reply is {} rather than value:null.
        val value = if (key.length > 0) readSharedKvValue(DEFAULT_APP_GROUP, key) else null
        callback(obj, JSONObject().put("value", value).toString())
    }

    private fun getDataBatchFromKeyboard(obj: JSONObject) {
        val values = JSONObject()
        val keys = obj.optJSONArray("keys")
        if (keys != null) {
            // Empty keys are skipped, and keys with no stored value drop out of values because put
            // with null removes them.
            for (index in 0 until keys.length()) {
                val key = keys.optString(index, "")
                if (key.length <= 0) {
                    continue
                }
                values.put(key, readSharedKvValue(DEFAULT_APP_GROUP, key))
            }
        }
        callback(obj, JSONObject().put("values", values).toString())
    }

    private fun removeDataFromKeyboard(obj: JSONObject) {
        val key = optString(obj, "key")
        if (key.length > 0) {
            removeSharedKvValue(DEFAULT_APP_GROUP, key)
        }
        ok(obj)
    }

    private fun setFileDataFromKeyboard(obj: JSONObject) {
        val path = optString(obj, "path")
        if (path.length > 0) {
            writeFileData(DEFAULT_APP_GROUP, path, optString(obj, "value"))
        }
        ok(obj)
    }

    private fun getFileDataFromKeyboard(obj: JSONObject) {
        val path = optString(obj, "path")
        // An empty path gets an explicit null value with error path_required instead of a lookup.
        if (path.length == 0) {
            callback(obj, JSONObject().put("value", JSONObject.NULL).put("error", "path_required").toString())
            return
        }
        callback(obj, YanshuoKeyboardFileResolver.readValue(
            this,
            getGroupPath(DEFAULT_APP_GROUP),
            path,
            optString(obj, "bundlePath"),
            optString(obj, "source"),
            getStoredH5Url(),
        ).toString())
    }

    private fun removeFileDataFromKeyboard(obj: JSONObject) {
        val path = optString(obj, "path")
        if (path.length > 0) {
            // The resolved path is deleted recursively, so a directory path removes everything
            // under it.
            deleteRecursively(resolveFilePath(DEFAULT_APP_GROUP, path))
        }
        ok(obj)
    }

    private fun setH5UrlFromKeyboard(obj: JSONObject) {
        // A missing url falls back to DEFAULT_H5_URL. The URL is stored with a new reload token
        // and loaded at once.
        val url = normalizeWebUrl(optString(obj, "url", DEFAULT_H5_URL))
        setStoredH5UrlAndReloadToken(url)
        reloadKeyboardUrl(url)
        ok(obj)
    }

    /**
     * Runs on the query thread, so it is ordered with dictionary work, and any exception becomes
     * an ok:false reply.
     */
    private fun prepareHandwritingNative(obj: JSONObject) {
        val service = this
        ensureQueryHandler().post {
            var payload: String
            try {
                payload = YanshuoHandwritingRecognizer.prepare(service).toString()
            } catch (error: Exception) {
                payload = JSONObject()
                    .put("ok", false)
                    .put("error", errorMessage(error, "handwriting_native_prepare_failed"))
                    .toString()
            }
            val finalPayload = payload
            service.getBootHandler().post {
                service.callback(obj, finalPayload)
            }
        }
    }

    private fun recognizeHandwritingNative(obj: JSONObject) {
        // Missing strokeData becomes an empty array and the limit defaults to 10; a failure still
        // returns an empty candidates array.
        val strokeData = obj.optJSONArray("strokeData") ?: JSONArray()
        val limit = optInt(obj, "limit", 10)
        val service = this
        ensureQueryHandler().post {
            var payload: String
            try {
                payload = YanshuoHandwritingRecognizer.recognize(service, strokeData, limit).toString()
            } catch (error: Exception) {
                payload = JSONObject()
                    .put("ok", false)
                    .put("candidates", JSONArray())
                    .put("error", errorMessage(error, "handwriting_native_recognize_failed"))
                    .toString()
            }
            val finalPayload = payload
            service.getBootHandler().post {
                service.callback(obj, finalPayload)
            }
        }
    }

    private fun releaseHandwritingNative(obj: JSONObject) {
        val service = this
        ensureQueryHandler().post {
            try {
                YanshuoHandwritingRecognizer.releaseModel()
            } catch (error: Exception) {
                Log.w("YanshuoKeyboard", "releaseHandwritingNative failed: " + errorMessage(error, "unknown"))
            }
            // Replies ok:true even when the release threw, since the failure is only logged.
            service.getBootHandler().post {
                service.callback(obj, "{\"ok\":true}")
            }
        }
    }

    private fun preparePinyinDict(obj: JSONObject) {
        val dictRoot = resolveDictRoot(obj)
        // A missing dictionary root is answered at once, without going through the query thread.
        if (dictRoot == null) {
            callback(
                obj,
                JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", "dict_not_found")
                    .toString(),
            )
            return
        }
        runDictQuery(obj) {
            androidNativePinyinEngine.prepare(dictRoot).toString()
        }
    }

    private fun prepareRimeT9(obj: JSONObject) {
        // group defaults to DEFAULT_APP_GROUP, and its path is resolved before posting.
        val group = optString(obj, "group", DEFAULT_APP_GROUP)
        val groupPath = File(getGroupPath(group))
        runDictQuery(obj) {
            YanshuoRimeCandidateEngine.prepare(groupPath).toString()
        }
    }

    private fun queryRimeT9(obj: JSONObject) {
        val digits = optString(obj, "input")
        val limit = optInt(obj, "limit", 50)
        runDictQuery(obj) {
            // durationMs covers only the engine query, not time spent waiting in the queue.
            val startMs = toLong(Date.now())
            val payload = YanshuoRimeCandidateEngine.query(digits, limit)
            payload.put("durationMs", elapsedMsSince(startMs))
            payload.toString()
        }
    }

    private fun queryRimePinyin(obj: JSONObject) {
        val pinyinPrefix = optString(obj, "input")
        val limit = optInt(obj, "limit", 50)
        runDictQuery(obj) {
            val startMs = toLong(Date.now())
            val payload = YanshuoRimeCandidateEngine.queryPinyin(pinyinPrefix, limit)
            payload.put("durationMs", elapsedMsSince(startMs))
            payload.toString()
        }
    }

    private fun lookupT9WordFreqBatch(obj: JSONObject) {
        val words = obj.optJSONArray("words") ?: JSONArray()
        runDictQuery(obj) {
            YanshuoRimeCandidateEngine.lookupWordFreqBatch(words).toString()
        }
    }

    private fun lookupT9PathTable(obj: JSONObject) {
        val digits = optString(obj, "digits")
        runDictQuery(obj) {
            YanshuoRimeCandidateEngine.lookupPathTable(digits).toString()
        }
    }

    private fun queryPinyinDictService(obj: JSONObject) {
        val dictRoot = resolveDictRoot(obj)
        if (dictRoot == null) {
            callback(
                obj,
                JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", "dict_not_found")
                    .put("candidates", JSONArray())
                    .toString(),
            )
            return
        }
        val mode = optString(obj, "mode")
        val input = optString(obj, "input")
        var limit = optInt(obj, "limit", 0)
        // A limit of 0 or less defaults to 500 for singleSyllable and singlePinyin modes and 50
        // for others; for example, mode singlePinyin with limit 0 asks for 500 candidates.
        if (limit <= 0) {
            limit = if (mode == "singleSyllable" || mode == "singlePinyin") 500 else 50
        }
        val prefixMatch = optBoolean(obj, "prefixMatch", false)
        val fullPinyinSegments = parseFullPinyinSegments(obj.optJSONArray("fullPinyinSegments"))
        val selectedWord = optString(obj, "selectedWord")
        val prevPrevChar = optString(obj, "prevPrevChar")
        val prevChar = optString(obj, "prevChar")
        val preloadSimpleSlice = optBoolean(obj, "preloadSimpleSlice", false)
        runDictQuery(obj) {
            androidNativePinyinEngine.serviceQuery(
                mode,
                input,
                limit,
                prefixMatch,
                dictRoot,
                fullPinyinSegments,
                selectedWord,
                prevPrevChar,
                prevChar,
                preloadSimpleSlice,
            ).toString()
        }
    }

    private fun getPinyinCandidates(obj: JSONObject) {
        val dictRoot = resolveDictRoot(obj)
        // This not-found reply carries native:false, unlike the other dictionary handlers.
        if (dictRoot == null) {
            callback(
                obj,
                JSONObject()
                    .put("candidates", JSONArray())
                    .put("native", false)
                    .put("error", "dict_not_found")
                    .toString(),
            )
            return
        }
        val pinyin = optString(obj, "pinyin")
        // Queries in simplePinyin mode with prefix matching off, and logs when the engine takes at
        // least PERF_WARN_MS.
        val limit = optInt(obj, "limit", 15)
        runDictQuery(obj) {
            val startMs = toLong(Date.now())
            val result = androidNativePinyinEngine.query("simplePinyin", pinyin, limit, false, dictRoot)
            val costMs = elapsedMsSince(startMs)
            if (costMs >= PERF_WARN_MS) {
                Log.w(
                    "YanshuoKeyboardPerf",
                    "getPinyinCandidates slow costMs=" + costMs +
                        " pinyinLen=" + pinyin.length +
                        " limit=" + limit,
                )
            }
            result.toString()
        }
    }

    /**
     * Only op "m1" is accepted; anything else gets unsupported_op with no candidates.
     */
    private fun kbCoreQuery(obj: JSONObject) {
        val op = optString(obj, "op")
        if (op != "m1") {
            callback(
                obj,
                JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", "unsupported_op")
                    .put("candidates", JSONArray())
                    .toString(),
            )
            return
        }
        // cancelPrevious defaults to true: the generation is bumped and a new pipeline request
        // begun, which supersedes earlier queries. With false, this query shares the current
        // generation and passes pipeline id 0. For example, query A takes generation 5 and query B
        // bumps it to 6 before A's task runs, so A answers superseded without running the
        // pipeline.
        val cancelPrevious = if (obj.has("cancelPrevious")) {
            optBoolean(obj, "cancelPrevious", true)
        } else {
            true
        }
        val requestGeneration = if (cancelPrevious) {
            kbCoreQueryGeneration.incrementAndGet()
        } else {
            kbCoreQueryGeneration.get()
        }
        val pipelineRequestId = if (cancelPrevious) {
            beginKBCorePipelineRequest()
        } else {
            0L
        }
        // The generation was already bumped above, so earlier queries stay superseded even when
        // this one fails for a missing root.
        val dictRoot = resolveDictRoot(obj)
        if (dictRoot == null) {
            callback(
                obj,
                JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", "dict_not_found")
                    .put("candidates", JSONArray())
                    .toString(),
            )
            return
        }
        val input = optString(obj, "input")
        val maxResults = optInt(obj, "maxResults", 20)
        val queryLimit = optInt(obj, "queryLimit", 0)
        val recentSelectedWords = buildRecentSelectedWordsJson(obj)
        // Native rollback defaults to on and multi-primary matching to off when the keys are
        // absent.
        val enableNativeRollback = if (obj.has("enableNativeRollback")) {
            optBoolean(obj, "enableNativeRollback", true)
        } else {
            true
        }
        val enableMultiPrimaryMatch = if (obj.has("enableMultiPrimaryMatch")) {
            optBoolean(obj, "enableMultiPrimaryMatch", false)
        } else {
            false
        }
        runDictQuery(obj) {
            if (requestGeneration != kbCoreQueryGeneration.get()) {
                return@runDictQuery JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", "superseded")
                    .put("superseded", true)
                    .put("candidates", JSONArray())
                    .toString()
            }
            val startMs = toLong(Date.now())
            val payload = runKBCorePipeline(
                input,
                maxResults,
                queryLimit,
                dictRoot,
                recentSelectedWords,
                pipelineRequestId,
                enableNativeRollback,
                enableMultiPrimaryMatch,
            )
            // The generation is checked again after the pipeline, so a cancel that arrives while
            // it runs still discards its result.
            if (requestGeneration != kbCoreQueryGeneration.get()) {
                return@runDictQuery JSONObject()
                    .put("ok", false)
                    .put("native", true)
                    .put("error", "superseded")
                    .put("superseded", true)
                    .put("candidates", JSONArray())
                    .toString()
            }
            val costMs = elapsedMsSince(startMs)
            try {
                // bridgeMs covers the pipeline call on the query thread; it is added to an
                // existing perf object or to a new one attached to the payload.
                val perf = payload.optJSONObject("perf") ?: JSONObject().also { payload.put("perf", it) }
                perf.put("bridgeMs", costMs)
            } catch (error: Exception) {
            }
            if (costMs >= PERF_WARN_MS) {
                val perf = try {
                    payload.optJSONObject("perf")
                } catch (error: Exception) {
                    null
                }
                val perfDetail = if (perf != null) " perf=" + perf else ""
                Log.w(
                    "YanshuoKeyboardPerf",
                    "kbCoreQuery slow costMs=" + costMs +
                        " inputLen=" + input.length +
                        " maxResults=" + maxResults +
                        " queryLimit=" + queryLimit +
                        perfDetail,
                )
            }
            payload.toString()
        }
    }

    private fun getContextSuggestions(obj: JSONObject) {
        val dictRoot = resolveDictRoot(obj)
        if (dictRoot == null) {
            callback(
                obj,
                JSONObject()
                    .put("supported", false)
                    .put("native", true)
                    .put("suggestions", JSONArray())
                    .put("error", "dict_not_found")
                    .toString(),
            )
            return
        }
        val contextText = optString(obj, "contextText")
        // limit defaults to 5 suggestions for the given context text.
        val limit = optInt(obj, "limit", 5)
        runDictQuery(obj) {
            androidNativePinyinEngine.queryContextSuggestions(contextText, limit, dictRoot).toString()
        }
    }

    private fun getClipboard(obj: JSONObject) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        // Only the first clip item is read, coerced to text; with an empty clipboard the null
        // value removes both keys, so the reply is {}.
        val text = if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).coerceToText(this).toString()
        } else {
            null
        }
        callback(obj, JSONObject().put("string", text).put("value", text).toString())
    }

    private fun setClipboard(obj: JSONObject) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Stores the string as a plain-text clip labelled "text"; a missing string field is passed
        // through optString's default.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", optString(obj, "string")))
        ok(obj)
    }

    /**
     * On API 31 and up the default vibrator from VibratorManager plays a one-shot effect; on API
     * 26 to 30 the Vibrator service does; older versions use the duration-only call. Errors are
     * ignored, and the bridge default duration is 20 ms.
     */
    private fun vibrate(duration: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val effect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
                val manager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                manager.getDefaultVibrator().vibrate(effect)
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                return
            }
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(duration)
        } catch (error: Exception) {
        }
    }

    private fun sendFinishEvent() {
        getBootHandler().post {
            sendFinishEventOnMainThread()
        }
    }

    private fun sendEditorAction(actionStr: String) {
        getBootHandler().post {
            sendEditorActionOnMainThread(actionStr)
        }
    }

    /**
     * finishComposingText first commits any marked text. The action string is trimmed and
     * lower-cased, so "Continue" matches "continue".
     */
    private fun sendEditorActionOnMainThread(actionStr: String) {
        val connection = currentInputConnection ?: return
        connection.finishComposingText()
        val editorInfo = currentInputEditorInfo
        val imeAction = if (editorInfo != null) {
            toInt(editorInfo.imeOptions) and EditorInfo.IME_MASK_ACTION
        } else {
            0
        }
        when (actionStr.trim().toLowerCase()) {
            "next" -> {
                connection.performEditorAction(EditorInfo.IME_ACTION_NEXT)
            }
            "search" -> {
                performEditorActionOrEnter(connection, EditorInfo.IME_ACTION_SEARCH)
                hideSelfAfterEditorAction()
            }
            "google", "go", "yahoo", "send", "done" -> {
                sendEnterKeyEvent(connection)
            }
            "continue", "emergencycall", "join", "route" -> {
                // Use the editor's declared action, falling back to Enter.
                val performed = when (imeAction) {
                    EditorInfo.IME_ACTION_GO,
                    EditorInfo.IME_ACTION_SEARCH,
                    EditorInfo.IME_ACTION_SEND,
                    EditorInfo.IME_ACTION_NEXT,
                    EditorInfo.IME_ACTION_DONE -> connection.performEditorAction(imeAction)
                    else -> false
                }
                if (!performed) {
                    sendEnterKeyEvent(connection)
                }
            }
            "return", "default" -> {
                connection.commitText("\n", 1)
            }
            else -> {
                // Unrecognized actions follow the editor's own declared action.
                sendFinishEventOnMainThread()
            }
        }
    }

    /**
     * Sends a matching down and up pair so the editor sees a full Enter key press.
     */
    private fun sendEnterKeyEvent(connection: InputConnection) {
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    private fun performEditorActionOrEnter(
        connection: InputConnection,
        action: Int,
    ) {
        // Falls back to Enter when the editor does not handle the action.
        if (!connection.performEditorAction(action)) {
            sendEnterKeyEvent(connection)
        }
    }

    private fun hideSelfAfterEditorAction() {
        try {
            requestHideSelf(0)
        } catch (error: Exception) {
        }
    }

    /**
     * GO, SEND and DONE send Enter and NEXT performs NEXT. SEARCH performs the search or sends
     * Enter, then hides the keyboard. Every other action, including NONE, UNSPECIFIED and
     * PREVIOUS, commits a newline.
     */
    private fun sendFinishEventOnMainThread() {
        val connection = currentInputConnection ?: return
        connection.finishComposingText()
        val editorInfo = currentInputEditorInfo
        val imeAction = if (editorInfo != null) {
            toInt(editorInfo.imeOptions) and EditorInfo.IME_MASK_ACTION
        } else {
            0
        }
        when (imeAction) {
            EditorInfo.IME_ACTION_GO,
            EditorInfo.IME_ACTION_SEARCH -> {
                if (imeAction == EditorInfo.IME_ACTION_SEARCH) {
                    performEditorActionOrEnter(connection, EditorInfo.IME_ACTION_SEARCH)
                    hideSelfAfterEditorAction()
                    return
                }
                sendEnterKeyEvent(connection)
            }
            EditorInfo.IME_ACTION_SEND,
            EditorInfo.IME_ACTION_DONE -> {
                sendEnterKeyEvent(connection)
            }
            EditorInfo.IME_ACTION_NEXT -> {
                connection.performEditorAction(EditorInfo.IME_ACTION_NEXT)
            }
            else -> {
                // No specific action declared: insert a newline.
                connection.commitText("\n", 1)
            }
        }
    }

    /**
     * Disarms the watchdog and restores the reload budget, then sends orientationChanged so a
     * freshly loaded page gets the landscape flag.
     */
    private fun handlePageReady(obj: JSONObject) {
        markWebPageReady()
        dispatchInputViewLifecycle("orientationChanged")
        YanshuoKeyboardBootTrace.markPageReady()
        val metadata = JSONObject()
        val loadId = optString(obj, "loadId")
        if (loadId.length > 0) {
            metadata.put("loadId", loadId)
        }
        YanshuoKeyboardBootTrace.append("pageReady", metadata)
    }

    private fun appendBootLogStage(obj: JSONObject) {
        val stage = optString(obj, "stage")
        // An empty stage is ignored; missing metadata is replaced by an empty object.
        if (stage.length == 0) {
            return
        }
        val metadata = obj.optJSONObject("metadata")
        YanshuoKeyboardBootTrace.appendH5(stage, if (metadata != null) metadata else JSONObject())
    }

    private fun clearFailedBootLogs(obj: JSONObject) {
        val sessionIds = UTSArray<String>()
        val ids = obj.optJSONArray("sessionIds")
        if (ids != null) {
            // Empty or non-string ids are skipped before the failed sessions are cleared.
            for (index in 0 until ids.length()) {
                val id = ids.optString(index, "")
                if (id.length > 0) {
                    sessionIds.push(id)
                }
            }
        }
        YanshuoKeyboardBootTrace.clearFailedSessions(this, sessionIds)
    }

    private fun debugLog(message: String) {
        if (message.length == 0) {
            return
        }
        try {
            // Messages that start with one of three prefixes (indexOf equal to 0) are logged at
            // error level; all others at debug level.
            if (numberEquals(message.indexOf("[kb-handwriting"), 0) ||
                numberEquals(message.indexOf("[kb-render-health-error]"), 0) ||
                numberEquals(message.indexOf("[kb-resource-error]"), 0)
            ) {
                Log.e("YanshuoKeyboard", message)
                return
            }
            Log.d("YanshuoKeyboard", message)
        } catch (error: Exception) {
        }
    }

    /**
     * The bridge default key type is "special"; a failure is logged and the keyboard goes on.
     */
    private fun playKeySound(keyType: String) {
        try {
            YanshuoKeyboardSoundPlayer.play(
                this,
                keyType,
                getStoredH5Url(),
                getGroupPath(DEFAULT_APP_GROUP),
            )
        } catch (error: Exception) {
            Log.w("YanshuoKeyboard", "playKeySound failed: " + errorMessage(error, "unknown"))
        }
    }

    private fun ok(obj: JSONObject) {
        // Fixed reply carrying both ok and suc as true.
        callback(obj, "{\"ok\":true,\"suc\":true}")
    }

    /**
     * Replies are dropped while the keyboard is hidden, so a query that finishes after
     * onFinishInputView never reaches the page. jsCallback gets the current webView, which may be
     * null, and the id from the message's callback field.
     */
    private fun callback(obj: JSONObject, json: String?) {
        if (!inputViewVisible) {
            return
        }
        jsCallback(webView, optString(obj, "callback"), json)
    }
}
