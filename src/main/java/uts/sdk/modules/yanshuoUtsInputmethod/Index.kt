/*
 * Implements the native Android side of a keyboard plugin. It keeps group-scoped storage under the
 * app's files directory, both key-value files that take over legacy SharedPreferences entries and
 * free-form files. It also installs the bundled keyboard web page from assets, checks which
 * keyboard page URLs are allowed, opens input-method settings and reports their status, and
 * provides WebView, JSON and keyboard-height helpers. A call from JavaScript goes through a *ByJs
 * wrapper that turns the UTSCallback into a Kotlin function, then a thin public function, then a
 * native* implementation. That implementation answers through callbackSuccess or callbackFailure,
 * or through a literal object with a "suc" flag. The shared state is the currentInputMethodService
 * global, the legacy preferences file and the per-group directories that getGroupPath creates on
 * demand.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.system.Os
import android.util.Base64
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.zip.ZipInputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Name of the legacy SharedPreferences file. Reads copy its entries into per-group files, and
 * writes remove them from it.
 */
val PREF_NAME = "yanshuo_inputmethod"
val DEFAULT_APP_GROUP = "group.com.yanshuo.app"
/**
 * The stored keyboard URL and its reload token live in the DEFAULT_APP_GROUP key-value directory
 * under these keys. In legacy preferences they are stored under the bare keys, not scoped ones.
 */
val H5_URL_KEY = "keyboard_h5_url"
val H5_RELOAD_TOKEN_KEY = "keyboard_h5_reload_token"
val KEYBOARD_VERSION_KEY = "keyboard_version"
val ANDROID_ASSET_URI_PREFIX = "android_asset://"
val ANDROID_BUILTIN_KEYBOARD_BUNDLE_URI = "android_asset://keyboard"
val ANDROID_BUILTIN_KEYBOARD_ASSET_ROOT = "keyboard"
/**
 * This is the file-URL path form of the same asset folder. isTrustedKeyboardFileUrl and
 * isKeyboardWebUrlAvailable compare URL paths against it.
 */
val ANDROID_ASSET_KEYBOARD_ROOT = "/android_asset/keyboard"
val ANDROID_ASSET_PATH_PREFIX = "/android_asset/"
val DEFAULT_H5_URL = "file:///android_asset/keyboard/index.html"
val DEFAULT_GROUP = "default"
val KEYBOARD_LOCAL_HEIGHT_KEY = "KeyboardLocalHeightKey"
/**
 * Heights in dp are clamped to MIN..MAX by clampKeyboardHeightDp before they are converted to
 * pixels.
 */
val DEFAULT_KEYBOARD_HEIGHT_DP = 290
val MIN_KEYBOARD_HEIGHT_DP = 220
val MAX_KEYBOARD_HEIGHT_DP = 420
val BOOT_WATCHDOG_TIMEOUT_MS = 4500L
val PERF_WARN_MS = 80L
val INPUT_VIEW_RELOAD_SKIP_MS = 2500L
val EXP_TALL_IME_WINDOW = true
/**
 * configureKeyboardProcessWebViewDataDir uses this both to recognise the keyboard process, whose
 * name ends in ":" plus this value, and as the WebView data-directory suffix.
 */
val KEYBOARD_PROCESS_SUFFIX = "yanshuo_keyboard"

/**
 * Read only through currentService(). When it is null, nativeSetH5Url only stores the new URL and
 * reloads no live keyboard.
 */
var currentInputMethodService: YanshuoInputMethodService? = null
internal var androidNativePinyinEngine: NativePinyinEngine = NativePinyinEngine()

/**
 * A null number becomes 0, and other values are truncated by Number.toInt, so 3.9 gives 3.
 */
fun toInt(value: Number?): Int {
	if (value == null) {
		return 0
	}
	return value.toInt()
}

fun toLong(value: Number?): Long {
	if (value == null) {
		return 0L
	}
	return value.toLong()
}

fun safeSegment(value: String?): String {
	// Example: "my group/x" becomes "my_group_x". A null or empty group maps to DEFAULT_GROUP,
	// while a missing "group" parameter in groupParam gives DEFAULT_APP_GROUP. These are two
	// different directories.
	val base = if (value == null || value.length == 0) DEFAULT_GROUP else value
	// Any character outside letters, digits, dot, underscore and hyphen becomes "_". This keeps a
	// group name to a single path segment with no separators.
	val safe = base.replace(Regex("[^A-Za-z0-9._-]"), "_")
	// Dots pass the regex, so "." and ".." would still point at the root or its parent. They are
	// mapped to the default group instead.
	if (safe == "." || safe == "..") {
		return DEFAULT_GROUP
	}
	return safe
}

fun appContext(): Context {
	return UTSAndroid.getAppContext() as Context
}

/**
 * Sets "suc" to true on the given payload object itself, so the caller's object is changed. A null
 * payload sends just {suc: true}, and a null callback makes the call a no-op.
 */
fun callbackSuccess(callback: ((res: UTSJSONObject) -> Unit)?, payload: UTSJSONObject?) {
	if (callback == null) {
		return
	}
	val result = payload ?: UTSJSONObject()
	result.set("suc", true)
	callback(result)
}

/**
 * Always sends a fresh object with "suc" false and the message under "error".
 */
fun callbackFailure(callback: ((res: UTSJSONObject) -> Unit)?, message: String) {
	if (callback == null) {
		return
	}
	callback(_uO(
		"suc" to false,
		"error" to message
	))
}

fun groupParam(params: UTSJSONObject): String {
	return stringParam(params, "group", DEFAULT_APP_GROUP)
}

fun prefs(): SharedPreferences {
	return appContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}

/**
 * Builds the legacy preferences key, for example group "group.com.yanshuo.app" and key "theme"
 * give "group.com.yanshuo.app:theme", because dots survive safeSegment.
 */
fun scopedKey(group: String?, key: String): String {
	return safeSegment(group) + ":" + key
}

/**
 * Every caller goes through this, so a group's directory is created the first time it is touched.
 * The mkdirs result is not checked.
 */
fun getGroupPath(group: String?): String {
	val root = File(appContext().filesDir, "yanshuo-inputmethod/" + safeSegment(group))
	if (!root.exists()) {
		root.mkdirs()
	}
	return root.absolutePath
}

fun resolveFilePath(group: String?, path: String): File {
	// Leading slashes are stripped so "/a/b" is read relative to the group root, not as an
	// absolute path.
	var relative = path
	while (relative.startsWith("/")) {
		relative = relative.substring(1)
	}
	val root = File(getGroupPath(group))
	val target = File(root, relative)
	val rootPath = root.canonicalPath
	val targetPath = target.canonicalPath
	// Canonical paths resolve ".." and symlinks, so "../other/x" resolves outside the root and
	// throws path_outside_group. A path that resolves to the root itself, such as "" or "/", is
	// allowed.
	if (targetPath != rootPath && !targetPath.startsWith(rootPath + File.separator)) {
		throw IllegalArgumentException("path_outside_group")
	}
	return target
}

/**
 * Returns null for a missing path or a directory. Otherwise it reads the file's current length in
 * chunks, stops early at end of stream, and decodes the bytes as UTF-8.
 */
fun readTextFile(targetFile: File): String? {
	if (!targetFile.exists() || !targetFile.isFile) {
		return null
	}
	val length = toInt(targetFile.length())
	val bytes = ByteArray(length)
	val input = FileInputStream(targetFile)
	try {
		var offset = 0
		while (offset < length) {
			val count = toInt(input.read(bytes, toInt(offset), toInt(length - offset)))
			if (count <= 0) {
				break
			}
			offset = toInt(offset + count)
		}
		return Charsets.UTF_8.decode(ByteBuffer.wrap(bytes)).toString()
	} finally {
		input.close()
	}
}

fun writeTextFile(targetFile: File, value: String): Boolean {
	return writeBytesFile(targetFile, value.toByteArray(Charsets.UTF_8))
}

// Writes to a temporary sibling file first and renames it over the target.
fun writeBytesFile(targetFile: File, bytes: ByteArray): Boolean {
	// Creates missing parent directories. It returns false only when no parent directory exists
	// afterwards; stream or rename errors throw instead.
	val parent = targetFile.parentFile
	if (parent != null && !parent.exists()) {
		parent.mkdirs()
	}
	if (parent == null || !parent.exists()) {
		return false
	}
	// The temporary name is hidden (leading dot) and includes the current time and a random
	// number, so concurrent writers of the same target use different temp files in the same
	// directory.
	val tmpFile = File(parent, "." + targetFile.name + ".tmp." + Date.now().toString(10) + "." + io.dcloud.uts.Math.random().toString(10))
	val output = FileOutputStream(tmpFile, false)
	try {
		output.write(bytes)
		output.flush()
		// Syncing the descriptor before the rename puts the new bytes on storage before the target
		// name points at them.
		output.fd.sync()
	} finally {
		output.close()
	}
	try {
		// Os.rename replaces an existing target in one step within the same directory. On failure
		// the temp file is deleted and the error rethrown.
		Os.rename(tmpFile.absolutePath, targetFile.absolutePath)
		return true
	} catch (e: Exception) {
		tmpFile.delete()
		throw e
	}
}

/**
 * Keys are sanitised like group names and stored under "_kv/" in the group directory, so "a/b:c"
 * maps to the file "_kv/a_b_c". Keys that differ only in replaced characters share one file.
 */
fun kvFilePath(group: String?, key: String): File {
	val safeKey = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
	return resolveFilePath(group, "_kv/" + safeKey)
}

fun writeKvToFile(group: String?, key: String, value: String): Boolean {
	return writeTextFile(kvFilePath(group, key), value)
}

fun readKvFromFile(group: String?, key: String): String? {
	return readTextFile(kvFilePath(group, key))
}

fun removeKvFromFile(group: String?, key: String): Boolean {
	return deleteRecursively(kvFilePath(group, key))
}

/**
 * A missing target counts as success. Failures on children are not checked, so the result is just
 * whether the top-level delete succeeded, which fails if any child remained.
 */
fun deleteRecursively(targetFile: File): Boolean {
	if (!targetFile.exists()) {
		return true
	}
	if (targetFile.isDirectory) {
		val children = targetFile.listFiles()
		if (children != null) {
			for (child in children) {
				deleteRecursively(child)
			}
		}
	}
	return targetFile.delete()
}

fun isAndroidAssetBundleUri(path: String): Boolean {
	return path.startsWith(ANDROID_ASSET_URI_PREFIX)
}

fun androidAssetUriToPath(uri: String): String {
	return if (uri.startsWith(ANDROID_ASSET_URI_PREFIX)) uri.substring(ANDROID_ASSET_URI_PREFIX.length) else uri
}

fun normalizeAssetPath(assetPath: String): String {
	var path = assetPath
	while (path.startsWith("/")) {
		path = path.substring(1)
	}
	return path
}

/**
 * AssetManager.list returns an empty array for plain files, so a non-empty listing means a
 * directory. Otherwise the path counts as existing only if it opens as a file. An empty path is
 * rejected because it would list the asset root.
 */
fun assetEntryExists(assetPath: String): Boolean {
	val path = normalizeAssetPath(assetPath)
	if (path.length == 0) {
		return false
	}
	try {
		val children = appContext().assets.list(path)
		if (children != null && children.size > 0) {
			return true
		}
		val input = appContext().assets.open(path)
		input.close()
		return true
	} catch (e: Exception) {
		return false
	}
}

/**
 * A bundle is valid if it has keyboard.zip, or if it has index.html plus a static/js file named
 * like "pages-index-index.<anything>.js". Any asset error counts as invalid.
 */
fun isValidKeyboardAssetBundle(assetRoot: String = ANDROID_BUILTIN_KEYBOARD_ASSET_ROOT): Boolean {
	val root = normalizeAssetPath(assetRoot)
	if (assetEntryExists(root + "/keyboard.zip")) {
		return true
	}
	if (!assetEntryExists(root + "/index.html")) {
		return false
	}
	try {
		val children = appContext().assets.list(root + "/static/js")
		if (children == null) {
			return false
		}
		for (child in children) {
			if (child.startsWith("pages-index-index.") && child.endsWith(".js")) {
				return true
			}
		}
		return false
	} catch (e: Exception) {
		return false
	}
}

/**
 * Copies in 64 KiB chunks and closes only the output. The caller owns and closes the input stream.
 */
fun writeStreamToFile(input: InputStream, dest: File): Boolean {
	val parent = dest.parentFile
	if (parent != null && !parent.exists()) {
		parent.mkdirs()
	}
	val output = FileOutputStream(dest, false)
	try {
		val buffer = ByteArray(toInt(65536))
		while (true) {
			val count = toInt(input.read(buffer))
			if (count <= 0) {
				break
			}
			output.write(buffer, 0, count)
		}
		output.flush()
		return true
	} finally {
		output.close()
	}
}

/**
 * Recursively copies an asset file or folder. An empty listing is treated as a file and opened, so
 * an empty asset folder fails to open and returns false.
 */
fun copyAssetEntry(assetPath: String, dest: File): Boolean {
	val path = normalizeAssetPath(assetPath)
	if (path.length == 0) {
		return false
	}
	// A null listing returns from the whole function from inside the try expression. A listing
	// exception also gives false.
	val children: UTSArray<String> = try {
		val listed = appContext().assets.list(path)
		if (listed == null) {
			return false
		}
		UTSArray.fromNative(listed)
	} catch (e: Exception) {
		return false
	}
	if (children.length.toInt() == 0) {
		var input: InputStream? = null
		try {
			input = appContext().assets.open(path)
			return writeStreamToFile(input, dest)
		} catch (e: Exception) {
			return false
		} finally {
			input?.close()
		}
	}
	if (!dest.exists()) {
		dest.mkdirs()
	}
	var index = 0
	// The first child that fails aborts the copy with false. Entries already copied stay in dest.
	while (index < children.length.toInt()) {
		val child = children[index]
		if (!copyAssetEntry(path + "/" + child, File(dest, child))) {
			return false
		}
		index += 1
	}
	return true
}

fun copyAssetBundleToDir(assetRoot: String, destDir: File): Boolean {
	return copyAssetEntry(normalizeAssetPath(assetRoot), destDir)
}

// Extracts the bundled keyboard zip into destDir and mirrors static/dict entries into dictDestDir.
fun extractKeyboardZipAssetToDir(assetZipPath: String, destDir: File, dictDestDir: File): Boolean {
	val assetPath = normalizeAssetPath(assetZipPath)
	// Only assets whose path ends in "/keyboard.zip" are accepted, for example
	// "keyboard/keyboard.zip".
	if (assetPath.length == 0 || !assetPath.endsWith("/keyboard.zip")) {
		return false
	}
	// Both destinations are wiped before extraction so no files from an earlier install remain. A
	// failed wipe stops the install before anything is written.
	if (destDir.exists() && !deleteRecursively(destDir)) {
		return false
	}
	if (dictDestDir.exists() && !deleteRecursively(dictDestDir)) {
		return false
	}
	// mkdirs returns false when the directory already exists, so isDirectory decides whether
	// creation actually failed.
	if (!destDir.mkdirs() && !destDir.isDirectory) {
		return false
	}
	if (!dictDestDir.mkdirs() && !dictDestDir.isDirectory) {
		return false
	}
	val destPath = destDir.canonicalPath
	val dictDestPath = dictDestDir.canonicalPath
	val input = appContext().assets.open(assetPath)
	val zipInput = ZipInputStream(input)
	try {
		var hasEntry = false
		var hasDict = false
		while (true) {
			val entry = zipInput.nextEntry
			if (entry == null) {
				break
			}
			// Entry names are normalised: backslashes become "/", leading slashes are dropped, and
			// one leading "keyboard/" is removed. For example
			// "keyboard\static\dict\pinyin_dict.bin" becomes "static/dict/pinyin_dict.bin".
			var entryName = entry.name.replace("\\", "/")
			while (entryName.startsWith("/")) {
				entryName = entryName.substring(1)
			}
			if (entryName.startsWith("keyboard/")) {
				entryName = entryName.substring("keyboard/".length)
			}
			// The top-level "keyboard/" folder entry becomes an empty name after stripping and is
			// skipped.
			if (entryName.length == 0) {
				zipInput.closeEntry()
				continue
			}
			val output = File(destDir, entryName)
			val outputPath = output.canonicalPath
			// A name such as "../x" resolves outside destDir. The thrown error ends in the catch
			// block, which removes both partial trees.
			if (outputPath != destPath && !outputPath.startsWith(destPath + File.separator)) {
				throw IllegalArgumentException("zip_entry_outside_destination")
			}
			var dictEntryName = ""
			// Entries under static/dict/ are also mirrored flat into dictDestDir, so
			// "static/dict/char-map.bin" is written to both destDir/static/dict/char-map.bin and
			// dictDestDir/char-map.bin.
			if (entryName.startsWith("static/dict/")) {
				dictEntryName = entryName.substring("static/dict/".length)
			}
			var dictOutput: File? = null
			if (dictEntryName.length > 0) {
				dictOutput = File(dictDestDir, dictEntryName)
				val dictOutputPath = dictOutput.canonicalPath
				if (dictOutputPath != dictDestPath && !dictOutputPath.startsWith(dictDestPath + File.separator)) {
					throw IllegalArgumentException("zip_dict_entry_outside_destination")
				}
			}
			if (entry.isDirectory) {
				if (!output.mkdirs() && !output.isDirectory) {
					throw IllegalArgumentException("extract_keyboard_dir_failed")
				}
				if (dictOutput != null && !dictOutput.mkdirs() && !dictOutput.isDirectory) {
					throw IllegalArgumentException("extract_dict_dir_failed")
				}
			} else {
				val parent = output.parentFile
				if (parent == null || !parent.exists() && !parent.mkdirs()) {
					throw IllegalArgumentException("extract_keyboard_parent_failed")
				}
				if (dictOutput != null) {
					val dictParent = dictOutput.parentFile
					if (dictParent == null || !dictParent.exists() && !dictParent.mkdirs()) {
						throw IllegalArgumentException("extract_dict_parent_failed")
					}
				}
				val mainOutput = FileOutputStream(output, false)
				var dictEntryOutput: FileOutputStream? = null
				if (dictOutput != null) {
					dictEntryOutput = FileOutputStream(dictOutput, false)
				}
				try {
					val buffer = ByteArray(toInt(65536))
					// One read loop feeds both outputs, so the zip entry is decompressed only once
					// even when it is mirrored.
					while (true) {
						val count = toInt(zipInput.read(buffer))
						if (count <= 0) {
							break
						}
						mainOutput.write(buffer, 0, count)
						dictEntryOutput?.write(buffer, 0, count)
					}
					mainOutput.flush()
					dictEntryOutput?.flush()
				} finally {
					mainOutput.close()
					dictEntryOutput?.close()
				}
				hasEntry = true
				if (dictOutput != null) {
					hasDict = true
				}
			}
			zipInput.closeEntry()
		}
		// Extraction must produce at least one file and at least one dictionary file. A zip
		// without static/dict files is treated as a failed install.
		if (!hasEntry || !hasDict) {
			throw IllegalArgumentException("extract_keyboard_incomplete")
		}
		return true
	} catch (e: Exception) {
		deleteRecursively(destDir)
		deleteRecursively(dictDestDir)
		return false
	} finally {
		zipInput.close()
	}
}

/**
 * Recursively copies a file or directory tree. A missing source gives false, and the first child
 * that fails stops the copy, leaving what was already copied.
 */
fun copyFileOrDir(src: File, dest: File): Boolean {
	if (!src.exists()) {
		return false
	}
	if (src.isDirectory) {
		if (!dest.exists()) {
			dest.mkdirs()
		}
		val children = src.listFiles()
		if (children != null) {
			for (child in children) {
				if (!copyFileOrDir(child, File(dest, child.name))) {
					return false
				}
			}
		}
		return true
	}
	val parent = dest.parentFile
	if (parent != null && !parent.exists()) {
		parent.mkdirs()
	}
	val input = FileInputStream(src)
	// If the destination cannot be opened, the input stream is closed before the error propagates
	// so the descriptor is not leaked.
	val output = try {
		FileOutputStream(dest, false)
	} catch (e: Exception) {
		input.close()
		throw e
	}
	try {
		val buffer = ByteArray(toInt(65536))
		while (true) {
			val count = toInt(input.read(buffer))
			if (count <= 0) {
				break
			}
			output.write(buffer, 0, count)
		}
		output.flush()
		return true
	} finally {
		input.close()
		output.close()
	}
}

fun nativeSetData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		// An absent value is stored as an empty string. Only an empty key is rejected.
		val key = stringParam(params, "key")
		val value = stringParam(params, "value")
		if (key.length == 0) {
			callbackFailure(callback, "key_required")
			return
		}
		// Writing through writeSharedKvValue also clears any legacy preferences entry, so a later
		// read cannot bring back an old value.
		if (!writeSharedKvValue(groupParam(params), key, value)) {
			callbackFailure(callback, "setData_write_failed")
			return
		}
		// This key also clears the candidate engine's state. Errors there are swallowed so the
		// save itself still reports success.
		if (key == "t9_rime_invalidate_token") {
			try {
				YanshuoRimeCandidateEngine.invalidate()
			} catch (e: Exception) {
			}
		}
		callbackSuccess(callback, _uO(
			"key" to key,
			"value" to value
		))
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "setData_failed"))
	}
}

fun nativeGetData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val key = stringParam(params, "key")
		if (key.length == 0) {
			callbackFailure(callback, "key_required")
			return
		}
		// Reading with migration enabled moves a legacy preferences value into the file store on
		// first access. A missing key sends success with a null value, not a failure.
		val value = readSharedKvValue(groupParam(params), key, true)
		callbackSuccess(callback, _uO(
			"key" to key,
			"value" to value
		))
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "getData_failed"))
	}
}

fun nativeRemoveData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val key = stringParam(params, "key")
		if (key.length == 0) {
			callbackFailure(callback, "key_required")
			return
		}
		// Removes both the file and the legacy entry. Whether the file delete succeeded is not
		// reported.
		removeSharedKvValue(groupParam(params), key)
		callbackSuccess(callback, _uO(
			"key" to key
		))
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "removeData_failed"))
	}
}

fun nativeSetFileData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val path = stringParam(params, "path")
		val value = stringParam(params, "value")
		if (path.length == 0) {
			callbackFailure(callback, "path_required")
			return
		}
		// "ok" carries the write result while "suc" stays true. A path that escapes the group
		// throws and arrives as a failure carrying path_outside_group.
		val ok = writeFileData(groupParam(params), path, value)
		callbackSuccess(callback, _uO(
			"path" to path,
			"ok" to ok
		))
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "setFileData_failed"))
	}
}

fun nativeGetFileData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val path = stringParam(params, "path")
		if (path.length == 0) {
			callbackFailure(callback, "path_required")
			return
		}
		val group = groupParam(params)
		// Delegates to YanshuoKeyboardFileResolver with the group directory, optional bundlePath
		// and source, and the stored page URL. The result is read as a JSON object with "value"
		// and an optional "error".
		val result = YanshuoKeyboardFileResolver.readValue(appContext(), getGroupPath(group), path, stringParam(params, "bundlePath"), stringParam(params, "source"), getStoredH5Url())
		val response = UTSJSONObject()
		response.set("path", path)
		response.set("value", result.opt("value"))
		// A resolver error is passed along beside "suc": true, so callers must check "error" as
		// well as "suc".
		if (result.has("error")) {
			response.set("error", result.optString("error"))
		}
		callbackSuccess(callback, response)
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "getFileData_failed"))
	}
}

fun nativeRemoveFileData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val path = stringParam(params, "path")
		if (path.length == 0) {
			callbackFailure(callback, "path_required")
			return
		}
		val ok = deleteRecursively(resolveFilePath(groupParam(params), path))
		callbackSuccess(callback, _uO(
			"path" to path,
			"ok" to ok
		))
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "removeFileData_failed"))
	}
}

fun nativeSetH5Url(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		// Untrusted or non-file URLs fall back to DEFAULT_H5_URL here, so the stored URL is always
		// a default or trusted local page.
		val url = normalizeWebUrl(stringParam(params, "url", DEFAULT_H5_URL))
		// The URL and a fresh millisecond token are stored before the live reload, so a keyboard
		// started later still sees the new URL even if this reload fails.
		val token = setStoredH5UrlAndReloadToken(url)
		var reloadError = ""
		try {
			val service = currentService()
			if (service != null) {
				service.reloadKeyboardUrl(url)
			}
		} catch (e: Exception) {
			// A reload failure is reported as "reloadError" while the overall result stays
			// successful, because the URL is already saved.
			reloadError = errorMessage(e, "reloadKeyboardUrl_failed")
		}
		val response = _uO(
			"url" to url,
			"reloadToken" to token
		)
		if (reloadError.length > 0) {
			response.set("reloadError", reloadError)
		}
		callbackSuccess(callback, response)
	} catch (e: Exception) {
		callbackFailure(callback, errorMessage(e, "setH5Url_failed"))
	}
}

/**
 * Compares the first four bytes, decoded as UTF-8, with the expected header text. Files shorter
 * than four bytes and read errors give false.
 */
fun fileHasMagic(targetFile: File, magic: String): Boolean {
	if (!targetFile.exists() || !targetFile.isFile || targetFile.length() < 4) {
		return false
	}
	val input = FileInputStream(targetFile)
	try {
		val bytes = ByteArray(4)
		if (input.read(bytes) != 4) {
			return false
		}
		return Charsets.UTF_8.decode(ByteBuffer.wrap(bytes)).toString() == magic
	} catch (e: Exception) {
		return false
	} finally {
		input.close()
	}
}

/**
 * A directory counts as a native dictionary root only when both binary files exist and carry their
 * expected headers.
 */
fun isValidNativeDictRoot(dir: File): Boolean {
	return fileHasMagic(File(dir, "pinyin_dict.bin"), "PYD1") && fileHasMagic(File(dir, "char-map.bin"), "CMB2")
}

/**
 * Trims the text first. Anything under 8 characters is rejected, a data: URI is accepted, and
 * otherwise only the listed fixed prefixes count as base64 binary.
 */
fun looksLikeBase64Binary(value: String): Boolean {
	val text = value.trim()
	if (text.length < 8) {
		return false
	}
	if (text.startsWith("data:")) {
		return true
	}
	return text.startsWith("UFlE")
		|| text.startsWith("Q01C")
		|| text.startsWith("UENP")
		|| text.startsWith("RkxD")
		|| text.startsWith("VEpD")
		|| text.startsWith("TUlG")
		|| text.startsWith("U1BG")
}

fun writeFileData(group: String, path: String, value: String): Boolean {
	val targetFile = resolveFilePath(group, path)
	val lowerPath = path.lowercase()
	// Binary is chosen by a ".bin" path or by the value's shape. For a data: URI everything up to
	// the first comma is dropped, so "data:application/octet-stream;base64,AAAA" decodes "AAAA".
	if (lowerPath.endsWith(".bin") || looksLikeBase64Binary(value)) {
		val commaIndex = value.indexOf(",")
		val base64 = if (value.startsWith("data:") && commaIndex >= 0) value.substring(commaIndex + 1) else value
		try {
			val bytes = Base64.decode(base64, Base64.DEFAULT)
			return writeBytesFile(targetFile, bytes)
		} catch (e: Exception) {
		}
	}
	return writeTextFile(targetFile, value)
}

/**
 * The file store wins. The legacy preferences value is consulted only when migration is allowed,
 * and its entry is removed only after it has been written to a file. If that write fails, the
 * legacy value is still returned and kept.
 */
fun readSharedKvValue(group: String, key: String, allowLegacyPrefsMigration: Boolean = false): String? {
	val value = readKvFromFile(group, key)
	if (value != null) {
		return value
	}
	if (!allowLegacyPrefsMigration) {
		return null
	}
	val legacyValue = prefs().getString(scopedKey(group, key), null)
	if (legacyValue != null && writeKvToFile(group, key, legacyValue)) {
		prefs().edit().remove(scopedKey(group, key)).apply()
	}
	return legacyValue
}

fun writeSharedKvValue(group: String, key: String, value: String): Boolean {
	if (!writeKvToFile(group, key, value)) {
		return false
	}
	// The legacy entry is dropped only after the file write succeeds. Otherwise the old value
	// stays untouched and false is returned.
	prefs().edit().remove(scopedKey(group, key)).apply()
	return true
}

fun removeSharedKvValue(group: String, key: String) {
	removeKvFromFile(group, key)
	prefs().edit().remove(scopedKey(group, key)).apply()
}

/**
 * Reads keyboard_theme, then keyboard_runtime_theme when the first is null or empty, and matches
 * case-insensitively. No value selects "blue", and any unknown name gets the same colour as blue.
 */
fun resolveKeyboardContainerBackgroundColor(): Int {
	val group = DEFAULT_APP_GROUP
	var theme = readSharedKvValue(group, "keyboard_theme", false)
	if (theme == null || theme.length == 0) {
		theme = readSharedKvValue(group, "keyboard_runtime_theme", false)
	}
	val themeName = if (theme == null) "blue" else theme.lowercase()
	return when (themeName) {
		"orange" -> Color.rgb(250, 241, 233)
		"pinyin" -> Color.rgb(232, 232, 237)
		"purple" -> Color.rgb(244, 236, 249)
		"blue" -> Color.rgb(240, 243, 252)
		"dark" -> Color.rgb(55, 55, 70)
		"pink" -> Color.rgb(250, 236, 245)
		"teal" -> Color.rgb(236, 246, 246)
		"green" -> Color.rgb(238, 248, 241)
		else -> Color.rgb(240, 243, 252)
	}
}

/**
 * Only a missing or null value returns the fallback. Other values are turned into text by the UTS
 * runtime's toString_number_nullable with radix 10, so a present empty string stays empty.
 */
fun stringParam(params: UTSJSONObject, key: String, fallback: String = ""): String {
	val value = params.get(key)
	if (value == null) {
		return fallback
	}
	return value.toString_number_nullable(10)
}

/**
 * Uses the exception message when it is non-empty, otherwise the given fallback code.
 */
fun errorMessage(e: Exception, fallback: String): String {
	val err = e.message
	return if (err != null && err.length > 0) err else fallback
}

/**
 * Returns the value as a double-quoted, escaped JSON string literal. jsCallback relies on this to
 * embed callback names in script text.
 */
fun jsonQuote(value: String): String {
	return JSONObject.quote(value)
}

/**
 * Values come from the DEFAULT_APP_GROUP file store, and an empty file value counts as missing.
 * Otherwise the legacy preferences are checked under the bare key: the URL as a string and the
 * token as a long, used only when positive. A legacy value found here is copied to the file store
 * and removed from preferences.
 */
fun readStoredH5Kv(key: String, fallback: String = ""): String {
	val group = DEFAULT_APP_GROUP
	val stored = readKvFromFile(group, key)
	if (stored != null && stored.length > 0) {
		return stored
	}
	var legacy: String? = null
	if (key == H5_URL_KEY) {
		legacy = prefs().getString(H5_URL_KEY, null)
	} else if (key == H5_RELOAD_TOKEN_KEY) {
		val legacyToken = prefs().getLong(H5_RELOAD_TOKEN_KEY, 0L)
		if (legacyToken > 0L) {
			legacy = legacyToken.toString()
		}
	}
	if (legacy != null && legacy.length > 0) {
		writeKvToFile(group, key, legacy)
		prefs().edit().remove(key).apply()
		return legacy
	}
	return fallback
}

fun writeStoredH5Kv(key: String, value: String): Boolean {
	if (!writeKvToFile(DEFAULT_APP_GROUP, key, value)) {
		return false
	}
	prefs().edit().remove(key).apply()
	return true
}

fun getStoredH5ReloadTokenRaw(): String {
	return readStoredH5Kv(H5_RELOAD_TOKEN_KEY, "")
}

/**
 * An empty or missing URL always resolves to DEFAULT_H5_URL, never to "".
 */
fun getStoredH5Url(): String {
	val value = readStoredH5Kv(H5_URL_KEY, DEFAULT_H5_URL)
	return if (value.length == 0) DEFAULT_H5_URL else value
}

fun getStoredKeyboardVersion(): String {
	return readSharedKvValue(DEFAULT_APP_GROUP, KEYBOARD_VERSION_KEY, false) ?: ""
}

/**
 * The token is the current time in milliseconds. The URL is written before the token, and the
 * token is returned whether or not the writes succeed.
 */
fun setStoredH5UrlAndReloadToken(url: String): Long {
	val token = toLong(Date.now())
	writeStoredH5Kv(H5_URL_KEY, url)
	writeStoredH5Kv(H5_RELOAD_TOKEN_KEY, token.toString())
	return token
}

fun normalizeWebUrl(url: String): String {
	var value = url
	if (value.startsWith("/")) {
		value = "file://" + value
	}
	if (!value.startsWith("file://")) {
		Log.e("YanshuoKeyboard", "reject non-local keyboard url: " + value)
		return DEFAULT_H5_URL
	}
	if (isTrustedKeyboardFileUrl(value)) {
		return value
	}
	return DEFAULT_H5_URL
}

fun canonicalPath(file: File): String {
	return file.canonicalPath
}

/**
 * Requiring the separator after root keeps sibling prefixes out. With root "/a/b", "/a/b/c" is
 * inside but "/a/bc" is not.
 */
fun isPathInside(path: String, root: String): Boolean {
	return path == root || path.startsWith(root + File.separator)
}

fun isTrustedKeyboardFileUrl(url: String): Boolean {
	try {
		val uri = Uri.parse(url)
		if (uri.scheme != "file") {
			return false
		}
		val path = uri.path
		if (path == null || path.length == 0) {
			return false
		}
		// Built-in asset URLs are accepted by normalized path prefix. Any other file is accepted only
		// if its canonical path lies inside the keyboard directory of the DEFAULT_APP_GROUP group.
		val assetPath = File(path).normalize().path
		if (assetPath == ANDROID_ASSET_KEYBOARD_ROOT || assetPath.startsWith(ANDROID_ASSET_KEYBOARD_ROOT + "/")) {
			return true
		}
		// Canonical paths resolve symlinks, so a link inside the keyboard directory that points
		// elsewhere fails the check.
		val keyboardRoot = canonicalPath(File(getGroupPath(DEFAULT_APP_GROUP), "keyboard"))
		return isPathInside(canonicalPath(File(path)), keyboardRoot)
	} catch (e: Exception) {
		Log.e("YanshuoKeyboard", "validate keyboard url failed: " + errorMessage(e, "unknown"))
		return false
	}
}

/**
 * Checks that a URL already accepted by normalizeWebUrl points at something that exists. The asset
 * root itself must hold a valid bundle, paths under it are looked up in the asset manager, and any
 * other path must exist on disk.
 */
fun isKeyboardWebUrlAvailable(url: String): Boolean {
	try {
		val uri = Uri.parse(url)
		if (uri.scheme != "file") {
			return false
		}
		val path = uri.path
		if (path == null || path.length == 0) {
			return false
		}
		if (path == ANDROID_ASSET_KEYBOARD_ROOT) {
			return isValidKeyboardAssetBundle()
		}
		if (path.startsWith(ANDROID_ASSET_KEYBOARD_ROOT + "/")) {
			// Strips "/android_asset/", so "/android_asset/keyboard/index.html" is looked up as
			// the asset "keyboard/index.html".
			val assetPath = path.substring(ANDROID_ASSET_PATH_PREFIX.length)
			return assetEntryExists(assetPath)
		}
		return File(path).exists()
	} catch (e: Exception) {
		Log.e("YanshuoKeyboard", "check keyboard url availability failed: " + errorMessage(e, "unknown"))
		return false
	}
}

/**
 * Appends kb_ts=<ms> and kb_load_id=load_<ms>_<six base-36 characters>. The query starts with "?",
 * or with "&" when the URL already has a query, so each load gets a distinct URL.
 */
fun cacheBustedUrl(baseUrl: String): String {
	val nowText = Date.now().toString(10)
	// The random number in base 36 looks like "0.xxxx". drop(2) removes the "0." and take(6) keeps
	// at most six characters.
	val loadId = "load_" + nowText + "_" + io.dcloud.uts.Math.random().toString(36).drop(2).take(6)
	val separator = if (baseUrl.indexOf("?") >= 0) "&" else "?"
	return baseUrl + separator + "kb_ts=" + nowText + "&kb_load_id=" + loadId
}

fun elapsedMsSince(start: Long): Long {
	return toLong(Date.now()) - start
}

/**
 * An empty URL returns false without launching. The new-task flag is required because the
 * application context is not an activity, and launch errors are not caught here.
 */
fun openUrl(url: String): Boolean {
	if (url.length == 0) {
		return false
	}
	val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	appContext().startActivity(intent)
	return true
}

/**
 * Like openUrl, except that any launch error, such as no matching activity, becomes false so
 * callers can try the next intent.
 */
fun tryStartSettingsActivity(intent: Intent): Boolean {
	try {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		appContext().startActivity(intent)
		return true
	} catch (e: Exception) {
		return false
	}
}

fun isXiaomiFamilyDevice(): Boolean {
	try {
		// Null build fields become "". Brand and manufacturer are lower-cased and tested for any
		// of three fixed names as substrings.
		val brand = if (Build.BRAND != null) Build.BRAND.lowercase() else ""
		val manufacturer = if (Build.MANUFACTURER != null) Build.MANUFACTURER.lowercase() else ""
		return brand.indexOf("xiaomi") >= 0
			|| brand.indexOf("redmi") >= 0
			|| brand.indexOf("poco") >= 0
			|| manufacturer.indexOf("xiaomi") >= 0
			|| manufacturer.indexOf("redmi") >= 0
			|| manufacturer.indexOf("poco") >= 0
	} catch (e: Exception) {
		return false
	}
}

fun tryOpenInputMethodEnableList(): Boolean {
	// Two settings fragment class names are tried in order through the system settings activity,
	// each with a fixed title. The first one that launches wins.
	val fragments = _uA("com.android.settings.inputmethod.AvailableVirtualKeyboardFragment", "com.android.settings.inputmethod.VirtualKeyboardFragment")
	var index = 0
	while (index < fragments.length.toInt()) {
		val intent = Intent()
		intent.setClassName("com.android.settings", "com.android.settings.SubSettings")
		intent.putExtra(":settings:show_fragment", fragments[index])
		intent.putExtra(":settings:show_fragment_title", "输入法管理")
		if (tryStartSettingsActivity(intent)) {
			return true
		}
		index += 1
	}
	return false
}

/**
 * Tries intents in order: on matching devices the enable list opened by
 * tryOpenInputMethodEnableList, then the standard input method settings, then general settings
 * with "fallback": true. Failure is reported only if all of them fail.
 */
fun nativeOpenInputMethodSettings(callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		if (isXiaomiFamilyDevice() && tryOpenInputMethodEnableList()) {
			if (callback != null) {
				callback(_uO(
					"suc" to true,
					"target" to "input_method_enable_list"
				))
			}
			return
		}
		if (tryStartSettingsActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))) {
			if (callback != null) {
				callback(_uO(
					"suc" to true
				))
			}
			return
		}
		if (tryStartSettingsActivity(Intent(Settings.ACTION_SETTINGS))) {
			if (callback != null) {
				callback(_uO(
					"suc" to true,
					"fallback" to true
				))
			}
			return
		}
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"error" to "open_input_method_settings_failed"
			))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"error" to errorMessage(e, "open_input_method_settings_failed")
			))
		}
	}
}

fun nativeShowInputMethodPicker(callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		// Errors from this call are caught and reported with show_input_method_picker_failed.
		// "suc" true only means the request was made.
		val imm = appContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.showInputMethodPicker()
		if (callback != null) {
			callback(_uO(
				"suc" to true
			))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"error" to errorMessage(e, "show_input_method_picker_failed")
			))
		}
	}
}

fun nativeGetInputMethodStatus(callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val context = appContext()
		val packageName = context.packageName
		val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		var enabled = false
		// "enabled" is true when any enabled input method comes from this app's package.
		for (method in imm.enabledInputMethodList) {
			if (method.packageName == packageName) {
				enabled = true
				break
			}
		}
		// The secure setting holds the default input method id as "package/class", for example
		// "com.example/.Service". A prefix match on "package/" gives "selected", and a missing
		// setting gives "".
		val selectedId = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
		val selected = selectedId.startsWith(packageName + "/")
		if (callback != null) {
			callback(_uO("suc" to true, "enabled" to enabled, "selected" to selected, "selectedId" to selectedId))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"enabled" to false,
				"selected" to false,
				"error" to errorMessage(e, "get_input_method_status_failed")
			))
		}
	}
}

/**
 * The params argument is unused by these settings and status wrappers; they exist to match the
 * bridge signature.
 */
fun openInputMethodSettings(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeOpenInputMethodSettings(callback)
}

fun showInputMethodPicker(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeShowInputMethodPicker(callback)
}

fun getInputMethodStatus(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeGetInputMethodStatus(callback)
}

fun setData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeSetData(params, callback)
}

fun getData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeGetData(params, callback)
}

fun removeData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeRemoveData(params, callback)
}

fun setFileData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeSetFileData(params, callback)
}

fun getFileData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeGetFileData(params, callback)
}

fun removeFileData(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeRemoveFileData(params, callback)
}

fun setH5Url(params: UTSJSONObject, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeSetH5Url(params, callback)
}

fun getNativeGroupPath(group: String?): String {
	return getGroupPath(group)
}

/**
 * Returns the asset bundle URI only when the built-in bundle passes isValidKeyboardAssetBundle,
 * otherwise an empty string.
 */
fun getBuiltinKeyboardBundlePath(_params: UTSJSONObject? = null): String {
	return if (isValidKeyboardAssetBundle()) ANDROID_BUILTIN_KEYBOARD_BUNDLE_URI else ""
}

fun nativeRealIsFileExists(path: String): Boolean {
	if (isAndroidAssetBundleUri(path)) {
		return assetEntryExists(androidAssetUriToPath(path))
	}
	return File(path).exists()
}

fun realIsFileExists(path: String): Boolean {
	return nativeRealIsFileExists(path)
}

fun nativeCopy(srcPath: String, destPath: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		// Asset sources are copied recursively from the APK's assets, and filesystem sources
		// through copyFileOrDir. Both "suc" and "ok" carry the same result.
		val done = if (isAndroidAssetBundleUri(srcPath))
			copyAssetBundleToDir(androidAssetUriToPath(srcPath), File(destPath))
		else
			copyFileOrDir(File(srcPath), File(destPath))
		if (callback != null) {
			callback(_uO("suc" to done, "ok" to done))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"ok" to false,
				"error" to errorMessage(e, "copy_failed")
			))
		}
	}
}

fun copy(srcPath: String, destPath: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeCopy(srcPath, destPath, callback)
}

// Extracts on a background thread and reports the result on the main thread.
fun installBuiltinKeyboardZipFast(zipPath: String, destPath: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	if (!isAndroidAssetBundleUri(zipPath)) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"ok" to false,
				"error" to "asset_zip_required"
			))
		}
		return
	}
	// Each call starts its own worker thread, which stops itself through quitSafely after the
	// callback has run on the main thread.
	val worker = HandlerThread("yanshuo_keyboard_first_install")
	worker.start()
	Handler(worker.looper).post {
		val payload: UTSJSONObject = try {
			val dest = File(destPath)
			val destParent = dest.parentFile
			if (destParent == null) {
				throw IllegalArgumentException("keyboard_destination_parent_unavailable")
			}
			// The dictionary mirror goes into a "dict" folder next to the destination, so
			// ".../keyboard" gets ".../dict".
			val dictDest = File(destParent, "dict")
			val ok = extractKeyboardZipAssetToDir(androidAssetUriToPath(zipPath), dest, dictDest)
			// dictMirrored is true only when both dictionary files are present as regular files
			// after a successful extraction.
			val dictOk = ok
				&& File(dictDest, "pinyin_dict.bin").isFile
				&& File(dictDest, "char-map.bin").isFile
			if (ok)
				_uO("suc" to true, "ok" to true, "dictMirrored" to dictOk)
			else
				_uO(
					"suc" to false,
					"ok" to false,
					"error" to "keyboard_install_unavailable"
				)
		} catch (e: Exception) {
			_uO(
				"suc" to false,
				"ok" to false,
				"error" to errorMessage(e, "install_keyboard_failed")
			)
		}
		Handler(Looper.getMainLooper()).post {
			if (callback != null) {
				callback(payload)
			}
			worker.quitSafely()
		}
	}
}

/**
 * Takes a raw filesystem path, not a group-relative one. A target that is already missing counts
 * as success.
 */
fun removeItem(path: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val target = File(path)
		val ok = !target.exists() || deleteRecursively(target)
		if (callback != null) {
			callback(_uO("suc" to ok, "ok" to ok))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"ok" to false,
				"error" to errorMessage(e, "remove_item_failed")
			))
		}
	}
}

// Moves the current destination aside, renames the source into place and restores the backup on failure.
fun replaceDirectoryAtomically(srcPath: String, destPath: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val src = File(srcPath)
		val dest = File(destPath)
		if (!src.exists() || !src.isDirectory) {
			if (callback != null) {
				callback(_uO(
					"suc" to false,
					"ok" to false,
					"error" to "src_missing"
				))
			}
			return
		}
		// The old destination is parked at destPath + ".bak_atomic". A backup left by an earlier
		// run is deleted first, and the call fails if that delete fails.
		val backup = File(destPath + ".bak_atomic")
		if (backup.exists() && !deleteRecursively(backup)) {
			if (callback != null) {
				callback(_uO(
					"suc" to false,
					"ok" to false,
					"error" to "bak_cleanup_failed"
				))
			}
			return
		}
		// File.renameTo is a rename, not a copy, so backup, source and destination have to be on
		// the same filesystem for these steps to succeed.
		if (dest.exists() && !dest.renameTo(backup)) {
			if (callback != null) {
				callback(_uO(
					"suc" to false,
					"ok" to false,
					"error" to "rename_dest_to_bak_failed"
				))
			}
			return
		}
		// If moving the source in fails, the backup is renamed back, so the previous destination
		// is restored where possible.
		if (!src.renameTo(dest)) {
			if (backup.exists()) {
				backup.renameTo(dest)
			}
			if (callback != null) {
				callback(_uO(
					"suc" to false,
					"ok" to false,
					"error" to "rename_src_to_dest_failed"
				))
			}
			return
		}
		// The backup is removed only after the new directory is in place, and a failed cleanup
		// does not change the success result.
		if (backup.exists()) {
			deleteRecursively(backup)
		}
		if (callback != null) {
			callback(_uO("suc" to true, "ok" to true))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"ok" to false,
				"error" to errorMessage(e, "atomic_replace_failed")
			))
		}
	}
}

fun replaceDirectoriesTransactionally(_primarySrcPath: String, _primaryDestPath: String, _secondarySrcPath: String, _secondaryDestPath: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	if (callback != null) {
		callback(_uO(
			"suc" to false,
			"ok" to false,
			"error" to "transactional_replace_unavailable"
		))
	}
}

/**
 * Returns absolute paths of direct children only. A missing path or a plain file gives an empty
 * list with "suc": true, because listFiles returns null.
 */
fun nativeListFilesInDir(path: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	try {
		val dir = File(path)
		val files = UTSArray<String>()
		val children = dir.listFiles()
		if (children != null) {
			for (child in children) {
				files.push(child.absolutePath)
			}
		}
		if (callback != null) {
			callback(_uO(
				"suc" to true,
				"files" to files
			))
		}
	} catch (e: Exception) {
		if (callback != null) {
			callback(_uO(
				"suc" to false,
				"files" to UTSArray<String>(),
				"error" to errorMessage(e, "list_failed")
			))
		}
	}
}

fun listFilesInDir(path: String, callback: ((res: UTSJSONObject) -> Unit)?) {
	nativeListFilesInDir(path, callback)
}

/**
 * WebView allows a data-directory suffix only on API 28 and later, and only before the process
 * creates its first WebView, so this must run early in the keyboard process. Other processes keep
 * the default directory.
 */
fun configureKeyboardProcessWebViewDataDir() {
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
		return
	}
	try {
		val processName = Application.getProcessName()
		if (processName == null || !processName.endsWith(":" + KEYBOARD_PROCESS_SUFFIX)) {
			return
		}
		WebView.setDataDirectorySuffix(KEYBOARD_PROCESS_SUFFIX)
		Log.w("YanshuoKeyboardPerf", "webViewDataDirectorySuffix suffix=" + KEYBOARD_PROCESS_SUFFIX + " process=" + processName)
	} catch (e: Exception) {
		Log.e("YanshuoKeyboard", "set WebView data directory suffix failed: " + errorMessage(e, "unknown"))
	}
}

/**
 * setForceDark exists from API 29. The caller disableWebViewAlgorithmicDarkening gates on that.
 */
fun disableWebViewForceDark(settings: WebSettings) {
	settings.setForceDark(WebSettings.FORCE_DARK_OFF)
}

fun disableWebViewAlgorithmicDarkening(settings: WebSettings) {
	// On API 33 and later, algorithmic darkening replaces force dark. On API 29 to 32,
	// FORCE_DARK_OFF turns force dark off. Below 29 nothing is changed.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		settings.setAlgorithmicDarkeningAllowed(false)
		return
	}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		disableWebViewForceDark(settings)
	}
}

/**
 * Throws on invalid JSON, and callers are expected to catch it.
 */
fun parseJson(json: String): JSONObject {
	return JSONObject(json)
}

/**
 * Missing keys and explicit JSON null both give the fallback instead of the library's conversion
 * of null. The other opt helpers below follow the same rule.
 */
fun optString(obj: JSONObject, key: String, fallback: String = ""): String {
	if (obj.has(key) && !obj.isNull(key)) {
		return obj.optString(key, fallback)
	}
	return fallback
}

fun optLong(obj: JSONObject, key: String, fallback: Long = 0L): Long {
	if (obj.has(key) && !obj.isNull(key)) {
		return obj.optLong(key, fallback)
	}
	return fallback
}

fun optInt(obj: JSONObject, key: String, fallback: Int = 0): Int {
	if (obj.has(key) && !obj.isNull(key)) {
		return obj.optInt(key, fallback)
	}
	return fallback
}

fun optBoolean(obj: JSONObject, key: String, fallback: Boolean = false): Boolean {
	if (obj.has(key) && !obj.isNull(key)) {
		return obj.optBoolean(key, fallback)
	}
	return fallback
}

/**
 * Candidate roots are tried in order, and the first whose two dictionary files carry the right
 * headers wins. The order is source/static/dict, source/dict, then the group's
 * keyboard/static/dict, keyboard/dict and dict. Returns null if none qualifies.
 */
fun resolveDictRoot(obj: JSONObject): File? {
	val group = optString(obj, "group", DEFAULT_APP_GROUP)
	val candidates = UTSArray<File>()
	var source = optString(obj, "source")
	if (source.length > 0) {
		if (source.startsWith("file://")) {
			source = source.substring(7)
		}
		candidates.push(File(source, "static/dict"))
		candidates.push(File(source, "dict"))
	}
	val groupRoot = File(getGroupPath(group))
	candidates.push(File(groupRoot, "keyboard/static/dict"))
	candidates.push(File(groupRoot, "keyboard/dict"))
	candidates.push(File(groupRoot, "dict"))
	var i = 0
	while (i < candidates.length.toInt()) {
		if (isValidNativeDictRoot(candidates[i])) {
			return candidates[i]
		}
		i += 1
	}
	return null
}

fun resolveDefaultDictRoot(): File? {
	return resolveDictRoot(JSONObject())
}

/**
 * Each array element is converted with optString, and missing elements become "". A raw value that
 * is not a JSON array throws.
 */
fun syllablesFromJson(raw: String): UTSArray<String> {
	val array = JSONArray(raw)
	val result = UTSArray<String>()
	var i = 0
	while (i < array.length()) {
		result.push(array.optString(i, ""))
		i += 1
	}
	return result
}

fun beginKBCorePipelineRequest(): Long {
	return YanshuoKBCorePipeline.beginRequest()
}

/**
 * Passes the dictionary directory as an absolute path and parses the pipeline's returned text as a
 * JSON object. Text that is not a JSON object throws.
 */
fun runKBCorePipeline(input: String, maxResults: Int, queryLimit: Int, dictRoot: File, recentSelectedWordsJson: String = "[]", generation: Long = 0L, enableNativeRollback: Boolean = true, enableMultiPrimaryMatch: Boolean = false): JSONObject {
	return JSONObject(YanshuoKBCorePipeline.runJson(input, maxResults, queryLimit, dictRoot.absolutePath, recentSelectedWordsJson, generation, enableNativeRollback, enableMultiPrimaryMatch))
}

/**
 * Returns "[]" when the key is missing, not an array, or empty, otherwise the array's JSON text.
 */
fun buildRecentSelectedWordsJson(obj: JSONObject): String {
	val array = obj.optJSONArray("recentSelectedWords")
	return if (array == null || array.length() <= 0) "[]" else array.toString()
}

/**
 * Keeps entries with pos >= 0 and a non-empty normalised segment, so {"pos":2,"segment":" Zhong "}
 * gives 2 -> "zhong". A later item with the same pos replaces the earlier one.
 */
fun parseFullPinyinSegments(raw: JSONArray?): Map<Int, String> {
	val result = Map<Int, String>()
	if (raw == null) {
		return result
	}
	var i = 0
	while (i < raw.length()) {
		val item = raw.optJSONObject(i)
		if (item != null) {
			val pos = item.optInt("pos", -1)
			val segment = normalizePinyinSegment(item.optString("segment", ""))
			if (pos >= 0 && segment.length > 0) {
				result.set(pos, segment)
			}
		}
		i += 1
	}
	return result
}

fun normalizePinyinSegment(value: String): String {
	// Lower-cases and removes all whitespace, including inner spaces, so "Xi An" becomes "xian".
	return value.lowercase().replace(Regex("\\s+"), "").trim()
}

fun androidImeActionToReturnKeyType(action: Int, inputType: Int, imeOptions: Int): String {
	// Multi-line fields and IME_FLAG_NO_ENTER_ACTION always show a plain return key.
	if ((inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 || (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
		return "return"
	}
	if (action == EditorInfo.IME_ACTION_GO) {
		return "go"
	}
	if (action == EditorInfo.IME_ACTION_SEARCH) {
		return "search"
	}
	if (action == EditorInfo.IME_ACTION_SEND) {
		return "send"
	}
	if (action == EditorInfo.IME_ACTION_NEXT) {
		return "next"
	}
	if (action == EditorInfo.IME_ACTION_DONE) {
		return "done"
	}
	// Only unspecified and none map to "return". Any other action, such as IME_ACTION_PREVIOUS,
	// gives "default".
	if (action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_NONE) {
		return "return"
	}
	return "default"
}

fun jsCallback(webView: WebView?, callbackName: String, json: String?) {
	if (webView == null || callbackName.length == 0) {
		return
	}
	// The callback name is JSON-quoted so it cannot break out of the index expression, but json is
	// inserted as raw script and must be a valid expression. A null json becomes the literal null.
	// Errors inside the page are caught and logged by the page itself.
	val script = "try{if(window[" + jsonQuote(callbackName) + "]){window[" + jsonQuote(callbackName) + "](" + json + ");}}catch(e){console.error(e);}"
	// Posting runs the script on the WebView's own thread. If the view has gone away, the failure
	// is logged and the callback skipped.
	webView.post {
		try {
			webView.evaluateJavascript(script, null)
		} catch (e: Exception) {
			Log.w("YanshuoKeyboard", "skip jsCallback on unavailable WebView: " + errorMessage(e, "unknown"))
		}
	}
}

/**
 * Walks positions 0 through 31 in ascending order, so the output is sorted by pos. Entries at 32
 * or above, and empty segments, are left out.
 */
fun fullMapToJson(fullMap: Map<Int, String>): String {
	val array = JSONArray()
	var pos = 0
	while (pos < 32) {
		if (fullMap.has(pos)) {
			val segment = fullMap.get(pos)
			if (segment != null && segment.length > 0) {
				val item = JSONObject()
				item.put("pos", pos)
				item.put("segment", segment)
				array.put(item)
			}
		}
		pos += 1
	}
	return array.toString()
}

/**
 * First clamps the dp value, then converts to pixels and bounds the result between 250 dp and 42%
 * of the screen height, or 64% in landscape. For density 2.75 and a 2400 px portrait height:
 * minimum 687, maximum 1008, and 290 dp gives 797 px, which is kept.
 */
fun normalizeKeyboardHeightPx(context: Context, heightDp: Int): Int {
	val metrics = context.resources.displayMetrics
	val isLandscape = metrics.widthPixels > metrics.heightPixels
	val minHeightPx = (metrics.density * 250.0).toInt()
	val maxHeightPercent = if (isLandscape) 64 else 42
	val maxHeightPx = metrics.heightPixels * maxHeightPercent / 100
	val heightPx = (clampKeyboardHeightDp(heightDp) * metrics.density).toInt()
	// The minimum is checked first, so it wins whenever the converted height falls below it, even
	// on screens where it exceeds the percentage cap.
	return if (heightPx < minHeightPx) minHeightPx else (if (heightPx > maxHeightPx) maxHeightPx else heightPx)
}

fun clampKeyboardHeightDp(heightDp: Int): Int {
	// For example 100 becomes 220, 500 becomes 420, and 300 stays 300.
	return if (heightDp < MIN_KEYBOARD_HEIGHT_DP) MIN_KEYBOARD_HEIGHT_DP else (if (heightDp > MAX_KEYBOARD_HEIGHT_DP) MAX_KEYBOARD_HEIGHT_DP else heightDp)
}

fun parseKeyboardHeightDp(raw: String?, fallback: Int): Int {
	if (raw == null || raw.length == 0) {
		return fallback
	}
	try {
		// The raw text is embedded as a JSON value so numeric forms parse. "300.7" yields 300
		// through optInt and "999" is clamped to 420. Text that makes the JSON invalid throws and
		// returns the fallback without clamping.
		val result = JSONObject("{\"h\":" + raw + "}")
		return clampKeyboardHeightDp(result.optInt("h", fallback))
	} catch (e: Exception) {
		return fallback
	}
}

fun currentService(): YanshuoInputMethodService? {
	return currentInputMethodService
}

// The JS bridge wrappers reuse one Kotlin function per UTSCallback.
fun openInputMethodSettingsByJs(params: UTSJSONObject, callback: UTSCallback?) {
	// The adapter function is cached on the callback's fnJS, so repeated calls with the same
	// UTSCallback pass the same Kotlin function. Every *ByJs wrapper below repeats this pattern,
	// and a null callback passes null.
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	openInputMethodSettings(params, function)
}

fun showInputMethodPickerByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	showInputMethodPicker(params, function)
}

fun getInputMethodStatusByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	getInputMethodStatus(params, function)
}

fun setDataByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	setData(params, function)
}

fun getDataByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	getData(params, function)
}

fun removeDataByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	removeData(params, function)
}

fun setFileDataByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	setFileData(params, function)
}

fun getFileDataByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	getFileData(params, function)
}

fun removeFileDataByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	removeFileData(params, function)
}

fun setH5UrlByJs(params: UTSJSONObject, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	setH5Url(params, function)
}

/**
 * The synchronous bridge functions return their value directly and need no callback adapter.
 */
fun getNativeGroupPathByJs(group: String?): String {
	return getNativeGroupPath(group)
}

fun getBuiltinKeyboardBundlePathByJs(_params: UTSJSONObject? = null): String {
	return getBuiltinKeyboardBundlePath(_params)
}

fun realIsFileExistsByJs(path: String): Boolean {
	return realIsFileExists(path)
}

fun copyByJs(srcPath: String, destPath: String, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	copy(srcPath, destPath, function)
}

/**
 * Its callback fires later on the main thread, after the background extraction finishes.
 */
fun installBuiltinKeyboardZipFastByJs(zipPath: String, destPath: String, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	installBuiltinKeyboardZipFast(zipPath, destPath, function)
}

fun removeItemByJs(path: String, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	removeItem(path, function)
}

fun replaceDirectoryAtomicallyByJs(srcPath: String, destPath: String, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	replaceDirectoryAtomically(srcPath, destPath, function)
}

fun replaceDirectoriesTransactionallyByJs(_primarySrcPath: String, _primaryDestPath: String, _secondarySrcPath: String, _secondaryDestPath: String, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	replaceDirectoriesTransactionally(_primarySrcPath, _primaryDestPath, _secondarySrcPath, _secondaryDestPath, function)
}

fun listFilesInDirByJs(path: String, callback: UTSCallback?) {
	var function: ((res: UTSJSONObject) -> Unit)? = null
	if (callback != null) {
		if (callback.fnJS == null) {
			callback.fnJS = fun(res: UTSJSONObject) {
				callback.invoke(res)
			}
		}
		function = callback.fnJS as (res: UTSJSONObject) -> Unit
	}
	listFilesInDir(path, function)
}
