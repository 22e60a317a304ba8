/*
 * Serves bundled handwriting files for a custom "kbasset" URL scheme as web resource responses.
 * intercept returns null for any other scheme so a caller can let other handling take the request,
 * rejects a wrong host or a path outside the handwriting folder, and otherwise reads the whole
 * file from the app assets under the rime directory into memory. Every answer, success or error,
 * carries permissive CORS and no-store headers; errors have empty bodies and put a reason code in
 * a custom header.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.util.Locale

object YanshuoKeyboardAssetScheme {
  private const val TAG = ""
  private const val SCHEME = "kbasset"
  private const val HOST = "plugin"
  private const val ROOT_ASSET_DIR = "rime"

  fun intercept(
    context: Context,
    request: WebResourceRequest?,
  ): WebResourceResponse? {
    if (request == null) return null
    val uri = request.url ?: return null
    if (!SCHEME.equals(uri.scheme, ignoreCase = true)) return null

    if (!HOST.equals(uri.host, ignoreCase = true)) {
      return errorResponse(400, "invalid_keyboard_asset_request")
    }
    val relativePath = pathComponents(uri)
    // An empty path also fails here and gives 403.
    if (!(relativePath.isNotEmpty() && relativePath.first() == "handwriting")) {
      return errorResponse(403, "invalid_keyboard_asset_path")
    }
    // Rejects dot components so the joined asset path cannot leave the rime/handwriting folder.
    for (component in relativePath) {
      if (component == ".." || component == ".") {
        return errorResponse(403, "invalid_keyboard_asset_path")
      }
    }
    val assetPath = "$ROOT_ASSET_DIR/${relativePath.joinToString("/")}"
    return try {
      val bytes = context.assets.open(assetPath).use { input -> input.readBytes() }
      // Extension matching ignores case, so "a.JSON" is served as JSON; a name without a dot gets
      // an empty extension and octet-stream.
      val ext = assetPath.substringAfterLast('.', "").lowercase(Locale.ROOT)
      val contentType = when (ext) {
        "json" -> "application/json"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
      }
      // A charset is given only for the two text types.
      val encoding = if (ext == "json" || ext == "txt") "utf-8" else null
      val headers = mapOf(
        "Content-Type" to contentType,
        "Content-Length" to bytes.size.toString(),
        "Access-Control-Allow-Origin" to "*",
        "Cache-Control" to "no-store",
      )
      WebResourceResponse(
        contentType,
        encoding,
        200,
        "",
        headers,
        ByteArrayInputStream(bytes),
      )
    } catch (error: Exception) {
      // Any exception while opening or building the response is reported as 404.
      Log.e(TAG, "[kb-handwriting-asset-error] missing=$assetPath", error)
      errorResponse(404, "handwriting_plugin_asset_not_found")
    }
  }

  /**
   * Trims surrounding slashes, splits, trims spaces and drops empty parts, so
   * "/handwriting//a.json/" gives [handwriting, a.json].
   */
  private fun pathComponents(uri: Uri): List<String> {
    val raw = (uri.path ?: "").trim('/')
    if (raw.isEmpty()) return emptyList()
    return raw.split('/').map { it.trim() }.filter { it.isNotEmpty() }
  }

  /**
   * Builds an empty-bodied response whose reason phrase comes from the status code, with "Error"
   * for codes other than 400, 403 and 404.
   */
  private fun errorResponse(code: Int, message: String): WebResourceResponse {
    val bytes = ByteArray(0)
    val headers = mapOf(
      "Content-Type" to "text/plain",
      "Content-Length" to bytes.size.toString(),
      "Access-Control-Allow-Origin" to "*",
      "Cache-Control" to "no-store",
      "X-Keyboard-Asset-Error" to message,
    )
    val reason = when (code) {
      400 -> "Bad Request"
      403 -> "Forbidden"
      404 -> "Not Found"
      else -> "Error"
    }
    return WebResourceResponse(
      "text/plain",
      "utf-8",
      code,
      reason,
      headers,
      ByteArrayInputStream(bytes),
    )
  }
}
