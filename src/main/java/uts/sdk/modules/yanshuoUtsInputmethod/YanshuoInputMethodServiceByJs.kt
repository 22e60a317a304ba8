/*
 * Wraps the service's lifecycle callbacks and internal operations in open methods. Each method
 * forwards its arguments unchanged to the same-named method inherited from
 * YanshuoInputMethodService and returns that method's result. This class keeps no state and
 * enforces no call order, so any ordering rules belong to the inherited methods. The forwarded
 * calls are virtual. A subclass that overrides an inherited method such as onCreate therefore also
 * changes what the matching wrapper runs.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.webkit.WebView

open class YanshuoInputMethodServiceByJs : YanshuoInputMethodService() {
  open fun onCreateByJs(): Unit {
    onCreate()
  }

  open fun onDestroyByJs(): Unit {
    onDestroy()
  }

  /**
   * Returns whatever the inherited fullscreen decision yields, so an override of
   * onEvaluateFullscreenMode also changes this result.
   */
  open fun onEvaluateFullscreenModeByJs(): Boolean {
    return onEvaluateFullscreenMode()
  }

  /**
   * Passes the window and both flags through unchanged; this wrapper does not inspect
   * isCandidatesOnly.
   */
  open fun onConfigureWindowByJs(win: Window, isFullscreen: Boolean, isCandidatesOnly: Boolean): Unit {
    onConfigureWindow(win, isFullscreen, isCandidatesOnly)
  }

  open fun onTrimMemoryByJs(level: Int): Unit {
    onTrimMemory(level)
  }

  open fun onConfigurationChangedByJs(newConfig: Configuration): Unit {
    onConfigurationChanged(newConfig)
  }

  open fun onStartInputViewByJs(info: EditorInfo, restarting: Boolean): Unit {
    onStartInputView(info, restarting)
  }

  open fun onWindowShownByJs(): Unit {
    onWindowShown()
  }

  open fun onFinishInputViewByJs(finishingInput: Boolean): Unit {
    onFinishInputView(finishingInput)
  }

  open fun onWindowHiddenByJs(): Unit {
    onWindowHidden()
  }

  open fun forceWebViewForegroundByJs(reason: String, allowRecreate: Boolean): Unit {
    forceWebViewForeground(reason, allowRecreate)
  }

  /**
   * Forwards the old and new selection bounds and the candidate span in the same positional order,
   * so swapping any two arguments would misreport the selection.
   */
  open fun onUpdateSelectionByJs(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int): Unit {
    onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
  }

  /**
   * Passes the caller's Insets object through, so any values set on it during the inherited call
   * stay visible to the caller.
   */
  open fun onComputeInsetsByJs(outInsets: InputMethodService.Insets): Unit {
    onComputeInsets(outInsets)
  }

  /**
   * May return null, because the nullable result of onCreateInputView is returned unchanged.
   */
  open fun onCreateInputViewByJs(): View? {
    return onCreateInputView()
  }

  open fun onWebPageStartedByJs(url: String): Unit {
    onWebPageStarted(url)
  }

  open fun onWebPageFinishedForPerfByJs(url: String): Unit {
    onWebPageFinishedForPerf(url)
  }

  open fun onWebLoadStartedByJs(url: String): Unit {
    onWebLoadStarted(url)
  }

  open fun onWebPageFinishedByJs(): Unit {
    onWebPageFinished()
  }

  open fun onWebReceivedErrorByJs(url: String, errorCode: Int): Unit {
    onWebReceivedError(url, errorCode)
  }

  open fun onWebRenderProcessGoneByJs(): Unit {
    onWebRenderProcessGone()
  }

  open fun recoverOnInputStartByJs(): Unit {
    recoverOnInputStart()
  }

  open fun reloadKeyboardWebViewByJs(reason: String): Unit {
    reloadKeyboardWebView(reason)
  }

  open fun recreateKeyboardWebViewByJs(reason: String): Unit {
    recreateKeyboardWebView(reason)
  }

  open fun updateKeyboardHeightByJs(heightDp: Int): Unit {
    updateKeyboardHeight(heightDp)
  }

  open fun reloadKeyboardUrlByJs(url: String): Unit {
    reloadKeyboardUrl(url)
  }

  open fun preloadKeySoundsByJs(): Unit {
    preloadKeySounds()
  }

  /**
   * Returns the inherited webViewRef result, null included, without caching it.
   */
  open fun webViewRefByJs(): WebView? {
    return webViewRef()
  }

  open fun injectBridgeByJs(v: WebView): Unit {
    injectBridge(v)
  }

  /**
   * Forwards the JSON string as-is; this wrapper does no parsing.
   */
  open fun handleBridgeMessageByJs(jsonStr: String): Unit {
    handleBridgeMessage(jsonStr)
  }
}
