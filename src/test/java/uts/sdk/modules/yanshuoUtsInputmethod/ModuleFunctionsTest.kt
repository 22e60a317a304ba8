/*
 * Calls module functions through KeyboardHost.api, as the framework does. Each test checks the
 * returned object and the side effects on group files, preferences, input-method settings and
 * started activities. Each test gets a fresh host from the field initializer, and tearDown closes
 * it. The api helper casts every answer to UTSJSONObject, so the settings functions that do not
 * return an object are called on the host directly.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleFunctionsTest {
    private val host = KeyboardHost()
    private val app = RuntimeEnvironment.getApplication()
    private val group = "group.com.yanshuo.app"

    @After
    fun tearDown() = host.close()

    /**
     * The cast throws if a function answers with anything other than an object.
     */
    private fun api(name: String, vararg args: Any?): UTSJSONObject = host.api(name, args.toList()) as UTSJSONObject

    /**
     * Turns JSON text into the UTSJSONObject params object through KeyboardHost.toUts.
     */
    private fun params(json: String) = KeyboardHost.toUts(JSONObject(json))

    @Test
    fun legacyPreferenceValueMovesIntoTheFileStore() {
        // A value stored in shared preferences under "group:key" is expected to be moved on first
        // read: the preference is removed and the value lands in _kv/<key> inside the group
        // folder.
        val prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("$group:old", "kept").commit()
        assertEquals("kept", api("getDataByJs", params("""{"group":"$group","key":"old"}""")).get("value"))
        assertFalse(prefs.contains("$group:old"))
        assertEquals("kept", File(getNativeGroupPath(group), "_kv/old").readText())
    }

    @Test
    fun groupFilesKeepTextAndBase64AndStayInsideTheGroup() {
        // Paths are relative to the group folder. The b.bin value lands on disk as the bytes 0, 1,
        // 2 and reads back as the same text.
        assertEquals(true, api("setFileDataByJs", params("""{"path":"notes/a.txt","value":"hi"}""")).get("ok"))
        assertEquals("hi", api("getFileDataByJs", params("""{"path":"notes/a.txt"}""")).get("value"))
        api("setFileDataByJs", params("""{"path":"b.bin","value":"AAEC"}"""))
        assertEquals(listOf<Byte>(0, 1, 2), File(getNativeGroupPath(group), "b.bin").readBytes().toList())
        assertEquals("AAEC", api("getFileDataByJs", params("""{"path":"b.bin"}""")).get("value"))
        assertEquals(true, api("removeFileDataByJs", params("""{"path":"notes/a.txt"}""")).get("ok"))
        // A removed file reads back as JSON null rather than as an error.
        assertEquals(JSONObject.NULL, api("getFileDataByJs", params("""{"path":"notes/a.txt"}""")).get("value"))
        // A missing path gives path_required, and a path that climbs out with ../ gives
        // path_outside_group.
        assertEquals("path_required", api("setFileDataByJs", params("""{"value":"x"}""")).get("error"))
        assertEquals("path_outside_group", api("setFileDataByJs", params("""{"path":"../x.txt","value":"x"}""")).get("error"))
    }

    @Test
    fun setH5UrlStoresTheUrlAndAReloadToken() {
        val page = File(getNativeGroupPath(group), "keyboard/index.html").apply { parentFile!!.mkdirs(); writeText("<html></html>") }
        // A file URL inside the group is stored along with a reload token, and the reply's token
        // equals the stored raw token. A remote https URL, or a path that climbs out of
        // android_asset/keyboard, falls back to DEFAULT_H5_URL, both in the reply and in storage.
        val reply = api("setH5UrlByJs", params("""{"url":"file://${page.path}"}"""))
        assertEquals("file://" + page.path, reply.get("url"))
        assertEquals(reply.get("reloadToken").toString(), getStoredH5ReloadTokenRaw())
        assertEquals("file://" + page.path, getStoredH5Url())
        assertEquals(DEFAULT_H5_URL, api("setH5UrlByJs", params("""{"url":"https://example.org/kb.html"}""")).get("url"))
        assertEquals(DEFAULT_H5_URL, getStoredH5Url())
        assertEquals(DEFAULT_H5_URL, api("setH5UrlByJs", params("""{"url":"file:///android_asset/keyboard/../../data/x.html"}""")).get("url"))
    }

    @Test
    fun inputMethodStatusSettingsAndPicker() {
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The enabled list holds one method from this package, and the default method is set to
        // package/.Ime, so the status reports enabled, selected and that id.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, "Ime", "Ime", null)))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, app.packageName + "/.Ime")
        val status = api("getInputMethodStatusByJs", UTSJSONObject())
        assertEquals(true, status.get("enabled"))
        assertEquals(true, status.get("selected"))
        assertEquals(app.packageName + "/.Ime", status.get("selectedId"))

        // The settings call starts ACTION_INPUT_METHOD_SETTINGS through the application, so the
        // intent is read from the application's shadow; the picker call is checked only for suc.
        assertEquals(true, api("openInputMethodSettingsByJs", UTSJSONObject()).get("suc"))
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(true, api("showInputMethodPickerByJs", UTSJSONObject()).get("suc"))
    }

    @Test
    fun pathHelpersFindTheBuiltInBundle() {
        assertTrue(getNativeGroupPathByJs(group).endsWith("/yanshuo-inputmethod/$group"))
        assertEquals("android_asset://keyboard", getBuiltinKeyboardBundlePathByJs(UTSJSONObject()))
        assertTrue(realIsFileExistsByJs("android_asset://keyboard/index.html"))
        assertFalse(realIsFileExistsByJs("android_asset://keyboard/missing.html"))
        assertTrue(realIsFileExistsByJs(getNativeGroupPath(group)))
    }

    @Test
    fun fileOperationsOnAbsolutePaths() {
        val root = File(app.filesDir, "ops").apply { mkdirs() }
        val src = File(root, "src/inner/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        // copyByJs handles a single file, a whole folder tree and an asset folder; the asset copy
        // is checked for a pages-index-index. script.
        assertEquals(true, api("copyByJs", src.path, File(root, "one.txt").path).get("ok"))
        assertEquals("a", File(root, "one.txt").readText())
        assertEquals(true, api("copyByJs", File(root, "src").path, File(root, "copy").path).get("ok"))
        assertEquals("a", File(root, "copy/inner/a.txt").readText())
        assertEquals(true, api("copyByJs", "android_asset://keyboard/static/js", File(root, "js").path).get("ok"))
        assertTrue(File(root, "js").list()!!.any { it.startsWith("pages-index-index.") })

        val listed = api("listFilesInDirByJs", File(root, "copy").path).get("files") as UTSArray<*>
        // Listing returns only the direct entries with full paths: the inner folder, not a.txt
        // inside it.
        assertEquals(listOf(File(root, "copy/inner").path), listed.toList())

        // The first folder replaces the second: afterwards copy is gone and src holds its
        // contents. Repeating the call therefore gives src_missing.
        assertEquals(true, api("replaceDirectoryAtomicallyByJs", File(root, "copy").path, File(root, "src").path).get("ok"))
        assertFalse(File(root, "copy").exists())
        assertTrue(File(root, "src/inner/a.txt").exists())
        assertEquals("src_missing", api("replaceDirectoryAtomicallyByJs", File(root, "copy").path, File(root, "src").path).get("error"))

        assertEquals(true, api("removeItemByJs", File(root, "src").path).get("ok"))
        assertFalse(File(root, "src").exists())
        assertEquals("transactional_replace_unavailable", api("replaceDirectoriesTransactionallyByJs", "a", "b", "c", "d").get("error"))
    }

    @Test
    fun builtInZipUnpacksAndMirrorsItsDictionary() {
        // Unpacking the built-in zip also sets up a dict folder next to the keyboard folder. A zip
        // path outside android_asset gives asset_zip_required.
        val dest = File(getNativeGroupPath(group), "keyboard")
        val reply = api("installBuiltinKeyboardZipFastByJs", "android_asset://keyboard/keyboard.zip", dest.path)
        assertEquals(true, reply.get("ok"))
        assertEquals(true, reply.get("dictMirrored"))
        assertTrue(File(dest, "index.html").isFile)
        assertTrue(isValidNativeDictRoot(File(dest.parentFile, "dict")))
        assertEquals("asset_zip_required", api("installBuiltinKeyboardZipFastByJs", "/sdcard/keyboard.zip", dest.path).get("error"))
    }

    @Test
    fun appSettingsOpenOnTheFrameworkActivity() {
        // The boolean argument decides FLAG_ACTIVITY_NEW_TASK: set for true, clear for false. The
        // intents start on host.activity, which KeyboardHost registered with UTSAndroid.
        host.api("openWIFISettingsByJs", listOf(true))
        val wifi = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, wifi.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        host.api("openBluetoothSettingsByJs", listOf(false))
        assertEquals(0, shadowOf(host.activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        host.api("openSettingsWithCustomIntentByJs", listOf("com.example.CUSTOM", false))
        assertEquals("com.example.CUSTOM", shadowOf(host.activity).nextStartedActivity.action)

        // Only the app details screen is registered as resolvable, and checkActivities(true) makes
        // an unresolvable intent fail to start. The custom action with no handler therefore falls
        // back to app details with a package: URI.
        val details = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null)), details)
        shadowOf(app).checkActivities(true)
        host.api("openSettingsByJs", listOf("com.example.NOTHING", false))
        val fallback = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
        assertEquals("package:" + app.packageName, fallback.dataString)
    }
}
