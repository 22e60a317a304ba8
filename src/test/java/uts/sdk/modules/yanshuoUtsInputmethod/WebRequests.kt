package uts.sdk.modules.yanshuoUtsInputmethod

import android.net.Uri
import android.webkit.WebResourceRequest

/** A GET request as the WebView hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
