/*
 * Exposes two methods to a WebView's JavaScript: one forwards JSON strings to the input method
 * service, and the other reports the screen orientation from display metrics.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.webkit.JavascriptInterface

open class KeyboardJavascriptBridge(private var service: YanshuoInputMethodService) {

    @JavascriptInterface
    public open fun bridge(jsonStr: String) {
        service.handleBridgeMessage(jsonStr)
    }

    @JavascriptInterface
    public open fun getDeviceOrientation(): String {
        val displayMetrics: android.util.DisplayMetrics = service.getResources().displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // Equal width and height count as portrait, because only a strictly wider screen returns
        // landscape.
        val bool: Boolean =  screenWidth > screenHeight
        if (bool) {
            return "landscape"
        } else {
            return "portrait"
        }
    }
}
