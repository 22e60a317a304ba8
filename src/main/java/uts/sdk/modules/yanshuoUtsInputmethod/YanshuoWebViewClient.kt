/*
 * Routes WebView callbacks for the keyboard page to YanshuoInputMethodService. Page start and
 * finish notify the service and append boot trace entries. Navigation continues only for URLs that
 * pass isTrustedKeyboardFileUrl. After such a page finishes, the bridge is injected and key sounds
 * are preloaded.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class YanshuoWebViewClient(
  private val service: YanshuoInputMethodService
) : WebViewClient() {

  override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
    super.onPageStarted(v, url, favicon)
    service.onWebPageStarted(url)
    YanshuoKeyboardBootTrace.append("didStart", JSONObject().put("url", url))
    service.onWebLoadStarted(url)
  }

  /**
   * Under the WebViewClient contract, a returned response replaces the normal load, and null lets
   * WebView fetch the request itself.
   */
  override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? {
    return YanshuoKeyboardAssetScheme.intercept(service, request)
  }

  /**
   * Returning false lets the navigation proceed and returning true cancels it, so any URL failing
   * the check is blocked and logged.
   */
  override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
    val url = request.url.toString()
    if (isTrustedKeyboardFileUrl(url)) return false
    Log.e("YanshuoKeyboard", "blocked untrusted WebView navigation: $url")
    return true
  }

  /**
   * Older WebView versions call this string-URL overload, and it applies the same check.
   */
  @Deprecated("Legacy WebView API; kept for older Android WebView callbacks.")
  override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
    if (isTrustedKeyboardFileUrl(url)) return false
    Log.e("YanshuoKeyboard", "blocked untrusted legacy WebView navigation: $url")
    return true
  }

  override fun onPageFinished(v: WebView, url: String) {
    super.onPageFinished(v, url)
    service.onWebPageFinishedForPerf(url)
    YanshuoKeyboardBootTrace.append("didFinish", JSONObject().put("url", url))
    service.onWebPageFinished()
    // Pages that fail the check never receive the bridge.
    if (isTrustedKeyboardFileUrl(url)) {
      service.injectBridge(v)
      service.preloadKeySounds()
    } else {
      Log.e("YanshuoKeyboard", "skip bridge inject on untrusted page: $url")
    }
  }

  override fun onReceivedError(
    v: WebView,
    request: WebResourceRequest,
    error: WebResourceError
  ) {
    super.onReceivedError(v, request, error)
    // Only main-frame failures reach the service, and subresource errors are ignored.
    if (request.isForMainFrame) {
      service.onWebReceivedError(request.url.toString(), error.errorCode)
    }
  }

  override fun onRenderProcessGone(
    v: WebView,
    detail: RenderProcessGoneDetail
  ): Boolean {
    service.onWebRenderProcessGone()
    // Returning true tells WebView the app handled the render process loss, so the app process is
    // not killed with it.
    return true
  }
}
