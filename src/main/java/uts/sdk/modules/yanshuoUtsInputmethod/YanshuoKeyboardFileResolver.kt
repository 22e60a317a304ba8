/*
 * Resolves a keyboard page's file request to content, searching disk under the H5 page's folder or
 * the group files root first and then the app's bundled "keyboard" assets. readValue normalizes
 * both paths and hands them to resolveLocalFile, which chooses the search order by source. fromH5
 * and fromGroup confine each candidate to its root through canonical paths and isInside. A found
 * file goes through encodeBytes, where the extension decides between UTF-8 text and Base64. No
 * state is kept between calls.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * 键盘 H5 读取宿主文件的解析策略。
 * 返回统一格式 `{ value: string | null, error?: string }`，其中 error 为 'file_not_found' | 'read_failed'。
 */
object YanshuoKeyboardFileResolver {
  /**
   * Files with these extensions are always returned as UTF-8 text; any other non-empty extension
   * is always returned as Base64.
   */
  private val textExtensions = setOf("json", "txt", "js", "css", "html")

  fun readValue(
    context: Context,
    groupFilesRoot: String,
    path: String,
    bundlePath: String,
    source: String,
    h5Url: String
  ): JSONObject {
    val normalizedPath = normalizePath(path)
    val normalizedBundlePath = normalizePath(bundlePath)
    // normalizePath returns "" for any path with a "." or ".." segment, so a request rejected on
    // both paths ends as file_not_found before touching the file system.
    if (normalizedPath.isEmpty() && normalizedBundlePath.isEmpty()) {
      return notFound()
    }

    val groupFile = resolveLocalFile(groupFilesRoot, h5Url, normalizedPath, normalizedBundlePath, source)
    if (groupFile != null) {
      return readLocalFile(groupFile)
    }

    // Assets are tried with bundlePath before path. The extension comes from the first path that
    // has one, which may differ from the path that was actually read.
    val assetBytes = readAssetFile(context, normalizedBundlePath, normalizedPath)
    if (assetBytes != null) {
      val ext = guessExtension(normalizedBundlePath, normalizedPath)
      return encodeBytes(assetBytes, ext)
    }

    return notFound()
  }

  private fun resolveLocalFile(
    groupFilesRoot: String,
    h5Url: String,
    normalizedPath: String,
    normalizedBundlePath: String,
    source: String
  ): File? {
    val h5PackageRoot = resolveH5PackageRoot(h5Url)
    val candidatePaths = listOf(normalizedBundlePath, normalizedPath)
      .filter { it.isNotEmpty() }
      .distinct()

    // "bundle" and any unrecognized source both search the H5 folder before the group root; only
    // "appGroup" skips the H5 folder.
    if (source == "bundle") {
      return fromH5(h5PackageRoot, groupFilesRoot, candidatePaths) ?: fromGroup(groupFilesRoot, candidatePaths)
    }
    if (source == "appGroup") {
      return fromGroup(groupFilesRoot, candidatePaths)
    }
    return fromH5(h5PackageRoot, groupFilesRoot, candidatePaths) ?: fromGroup(groupFilesRoot, candidatePaths)
  }

  private fun fromH5(h5PackageRoot: File?, groupFilesRoot: String, paths: List<String>): File? {
    if (h5PackageRoot == null) {
      return null
    }
    // The H5 folder is used only when it lies within the group files root; a page loaded from
    // elsewhere falls through to fromGroup.
    val root = File(groupFilesRoot).canonicalFile
    val h5Root = h5PackageRoot.canonicalFile
    if (!isInside(h5Root, root)) {
      return null
    }
    for (candidate in paths) {
      // Canonicalizing resolves symlinks and "..", so isInside catches a candidate that escapes
      // h5Root.
      val file = File(h5Root, candidate).canonicalFile
      if (!isInside(file, h5Root)) {
        continue
      }
      if (file.isFile) {
        return file
      }
    }
    return null
  }

  private fun fromGroup(groupFilesRoot: String, paths: List<String>): File? {
    val root = File(groupFilesRoot)
    for (candidate in paths) {
      val file = File(root, candidate).canonicalFile
      if (!isInside(file, root.canonicalFile)) {
        continue
      }
      if (file.isFile) {
        return file
      }
      // A candidate missing directly under the root is retried under root/keyboard, e.g.
      // "themes/x.json" then "keyboard/themes/x.json".
      val fallback = File(File(root, "keyboard").canonicalFile, candidate).canonicalFile
      if (isInside(fallback, File(root, "keyboard").canonicalFile) && fallback.isFile) {
        return fallback
      }
    }
    return null
  }

  private fun readLocalFile(file: File): JSONObject {
    return try {
      val bytes = readAllBytes(file)
      encodeBytes(bytes, file.extension.lowercase())
    } catch (e: Exception) {
      JSONObject()
        .put("value", JSONObject.NULL)
        .put("error", "read_failed")
    }
  }

  private fun readAssetFile(context: Context, vararg paths: String): ByteArray? {
    for (path in paths) {
      if (path.isEmpty()) {
        continue
      }
      val assetPath = "keyboard/$path"
      try {
        // A missing asset throws, and the loop moves on to the next candidate.
        return context.assets.open(assetPath).use { it.readBytes() }
      } catch (e: Exception) {
        // 该候选路径不存在或读取失败，继续尝试下一个
      }
    }
    return null
  }

  private fun encodeBytes(bytes: ByteArray, ext: String): JSONObject {
    val text = decodeTextValue(bytes, ext)
    return if (text != null) {
      JSONObject().put("value", text)
    } else {
      JSONObject().put("value", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
  }

  private fun decodeTextValue(bytes: ByteArray, ext: String): String? {
    if (textExtensions.contains(ext)) {
      return String(bytes, StandardCharsets.UTF_8)
    }
    if (ext.isNotEmpty()) {
      return null
    }
    // Extensionless data is kept as text only if, after trimming, it is blank or looks like JSON.
    // For example, "hello" or "42" goes to Base64.
    val text = try {
      String(bytes, StandardCharsets.UTF_8)
    } catch (e: Exception) {
      return null
    }
    val trimmed = text.trim()
    if (trimmed.isEmpty()) {
      return text
    }
    if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"") || trimmed == "null" || trimmed == "true" || trimmed == "false") {
      return text
    }
    return null
  }

  private fun readAllBytes(file: File): ByteArray {
    FileInputStream(file).use { stream ->
      val expectedSize = file.length().toInt()
      // A reported length of 0 reads the stream to its end instead of preallocating a buffer.
      if (expectedSize <= 0) {
        return stream.readBytes()
      }
      var buffer = ByteArray(expectedSize)
      var offset = 0
      // The loop stops at end of stream, and the buffer is trimmed if fewer bytes arrive. For
      // example, 100 expected and 60 read gives 60 bytes.
      while (offset < expectedSize) {
        val count = stream.read(buffer, offset, expectedSize - offset)
        if (count <= 0) {
          break
        }
        offset += count
      }
      if (offset != buffer.size) {
        buffer = buffer.copyOf(offset)
      }
      return buffer
    }
  }

  private fun resolveH5PackageRoot(h5Url: String): File? {
    if (!h5Url.startsWith("file://")) {
      return null
    }
    val filePath = Uri.parse(h5Url).path ?: return null
    return File(filePath).parentFile
  }

  private fun normalizePath(path: String): String {
    var nextPath = path.trim()
    // Leading slashes are stripped so the path stays relative to a root: "//a/b.txt" becomes
    // "a/b.txt".
    while (nextPath.startsWith("/")) {
      nextPath = nextPath.substring(1)
    }
    val parts = nextPath.split('/')
    if (parts.isEmpty()) {
      return nextPath
    }
    for (part in parts) {
      if (part == "." || part == "..") {
        return ""
      }
    }
    return nextPath
  }

  private fun isInside(file: File, root: File): Boolean {
    val filePath = file.canonicalPath
    val rootPath = root.canonicalPath
    // Appending the separator stops a sibling such as "/root2" from matching "/root".
    return filePath == rootPath || filePath.startsWith("$rootPath${File.separator}")
  }

  private fun guessExtension(vararg paths: String): String {
    for (path in paths) {
      if (path.isEmpty()) {
        continue
      }
      val index = path.lastIndexOf('.')
      // This excludes a trailing dot, so "file." yields no extension and the next path is tried.
      if (index >= 0 && index < path.length - 1) {
        return path.substring(index + 1).lowercase()
      }
    }
    return ""
  }

  private fun notFound(): JSONObject {
    return JSONObject()
      .put("value", JSONObject.NULL)
      .put("error", "file_not_found")
  }
}
