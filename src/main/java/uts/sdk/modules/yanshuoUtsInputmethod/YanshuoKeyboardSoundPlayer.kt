/*
 * Plays short key-press sounds through one shared SoundPool. It loads one sample per key category
 * from the first place it finds one: a sounds folder beside a local HTML page, a folder under the
 * group files path, or the app's bundled assets. preload records the paths it loaded for and
 * submits the loads, and the pool's completion callback maps sample IDs back to stems and counts
 * them until loading ends. play posts to the main thread, which starts a preload when needed and
 * polls for the sample on a short delay. release frees the pool and clears all cached state.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * 键盘按键音效播放器。
 * 使用 SoundPool 预加载音频文件到内存，支持多音同时播放。
 */
object YanshuoKeyboardSoundPlayer {
	private const val TAG = "YanshuoKeyboardSound"

	/**
	 * Together these cap the wait for a sample at about 12 × 50 ms = 600 ms after the first
	 * attempt.
	 */
	private const val MAX_PLAY_RETRIES = 12
	private const val RETRY_DELAY_MS = 50L

	/**
	 * Maps a key type to a file stem; play sends any key type not listed here to "special".
	 */
	private val fileMap = mapOf(
		"letter" to "key_click",
		"delete" to "key_delete",
		"space" to "key_space",
		"return" to "key_return",
		"special" to "key_special"
	)

	/**
	 * List order sets priority: an mp3 is chosen over an ogg of the same stem in the same folder.
	 */
	private val extensions = listOf("mp3", "ogg", "wav")

	@Volatile
	private var soundPool: SoundPool? = null

	/**
	 * Stem to sample ID, filled only by the completion callback after a successful load, and read
	 * and written under the object's lock.
	 */
	private val loadedSounds = linkedMapOf<String, Int>()
	/**
	 * Sample ID to stem for loads submitted but not yet finished, so the callback can tell which
	 * stem completed.
	 */
	private val pendingStemBySampleId = linkedMapOf<Int, String>()

	@Volatile
	private var isLoading = false

	/**
	 * markLoadFinished compares these two counts to decide when isLoading clears.
	 */
	private var submittedLoadCount = 0
	private var completedLoadCount = 0

	private val mainHandler = Handler(Looper.getMainLooper())

	private var cacheH5BasePath: String? = null
	private var cacheGroupPath: String? = null

	@Synchronized
	fun preload(context: Context, h5Url: String, groupFilesPath: String) {
		val appContext = context.applicationContext
		val h5BasePath = resolveH5BasePath(h5Url)

		// Skips only when the same paths are cached and every stem loaded; with four of five
		// loaded, the full reload below runs again.
		if (h5BasePath == cacheH5BasePath && groupFilesPath == cacheGroupPath
			&& loadedSounds.size >= fileMap.size) {
			return
		}

		// A load already in progress for the same paths is left to finish instead of being
		// restarted.
		if (isLoading && h5BasePath == cacheH5BasePath && groupFilesPath == cacheGroupPath) {
			return
		}

		// A new pool gives new sample IDs, so both maps are cleared along with the old pool.
		soundPool?.release()
		soundPool = null
		resetLoadedSounds()

		isLoading = true
		submittedLoadCount = 0
		completedLoadCount = 0
		cacheH5BasePath = h5BasePath
		cacheGroupPath = groupFilesPath
		Log.d(TAG, "preload start h5Base=$h5BasePath groupFilesPath=$groupFilesPath")

		val pool = ensureSoundPool(appContext)
		// SoundPool calls this listener outside preload, so it takes the lock itself. Failed loads
		// still count as finished so that isLoading can clear.
		pool.setOnLoadCompleteListener { _, sampleId, status ->
			val stem = synchronized(this) { pendingStemBySampleId.remove(sampleId) }
			if (status == 0) {
				synchronized(this) {
					stem?.let { loadedSounds[it] = sampleId }
				}
				Log.d(TAG, "loaded stem=$stem sampleId=$sampleId")
			} else {
				Log.w(TAG, "load failed stem=$stem sampleId=$sampleId status=$status")
			}
			markLoadFinished()
		}

		var submitted = 0
		fileMap.forEach { (_, stem) ->
			val file = resolveSoundFile(stem, h5BasePath, groupFilesPath)
			if (file != null) {
				val sampleId = pool.load(file.absolutePath, 1)
				if (sampleId > 0) {
					pendingStemBySampleId[sampleId] = stem
					submitted++
					Log.d(TAG, "loading file stem=$stem sampleId=$sampleId path=${file.absolutePath}")
				} else {
					Log.w(TAG, "load file returned invalid sampleId stem=$stem path=${file.absolutePath}")
				}
				return@forEach
			}

			val assetFd = resolveAssetSound(appContext, stem)
			if (assetFd != null) {
				try {
					val sampleId = pool.load(assetFd, 1)
					if (sampleId > 0) {
						pendingStemBySampleId[sampleId] = stem
						submitted++
						Log.d(TAG, "loading asset stem=$stem sampleId=$sampleId")
					} else {
						Log.w(TAG, "load asset returned invalid sampleId stem=$stem")
					}
				} finally {
					try {
						// The descriptor is closed once load has been called, and any close error
						// is ignored.
						assetFd.close()
					} catch (_: Exception) {
					}
				}
				return@forEach
			}

			Log.w(TAG, "sound file missing stem=$stem h5Base=$h5BasePath groupFilesPath=$groupFilesPath")
		}

		// With nothing submitted, no callback will come, so isLoading is cleared here.
		submittedLoadCount = submitted
		if (submitted == 0) {
			isLoading = false
			Log.w(TAG, "preload found no sound files")
		}
	}

	fun play(context: Context, keyType: String, h5Url: String, groupFilesPath: String) {
		// Unknown key types, for example "shift", fall back to the "special" sound.
		val resolvedKeyType = if (fileMap.containsKey(keyType)) keyType else "special"
		val stem = fileMap[resolvedKeyType] ?: return
		val appContext = context.applicationContext
		// Playback and its retries run on the main looper, so play returns at once from any
		// thread.
		mainHandler.post {
			playResolved(appContext, h5Url, groupFilesPath, resolvedKeyType, stem, 0)
		}
	}

	private fun playResolved(
		context: Context,
		h5Url: String,
		groupFilesPath: String,
		keyType: String,
		stem: String,
		retryCount: Int
	) {
		ensurePreloadStarted(context, h5Url, groupFilesPath)
		val sampleId = synchronized(this) { loadedSounds[stem] }
		if (sampleId == null) {
			// If the sample is not loaded yet, this retries up to 12 times; after that the key
			// press is dropped and only logged.
			if (retryCount < MAX_PLAY_RETRIES) {
				mainHandler.postDelayed({
					playResolved(context, h5Url, groupFilesPath, keyType, stem, retryCount + 1)
				}, RETRY_DELAY_MS)
				return
			}
			val (loadedCount, pendingCount, loading) = synchronized(this) {
				Triple(loadedSounds.size, pendingStemBySampleId.size, isLoading)
			}
			Log.w(
				TAG,
				"play give up keyType=$keyType stem=$stem loaded=$loadedCount pending=$pendingCount loading=$loading"
			)
			return
		}
		// A missing pool and a failed play both give 0 here.
		val streamId = soundPool?.play(sampleId, 1f, 1f, 1, 0, 1f) ?: 0
		if (streamId == 0) {
			Log.w(TAG, "play failed keyType=$keyType stem=$stem soundId=$sampleId streamId=$streamId")
		}
	}

	@Synchronized
	private fun ensurePreloadStarted(context: Context, h5Url: String, groupFilesPath: String) {
		val h5BasePath = resolveH5BasePath(h5Url)
		// Reloads only when the paths differ, or when nothing is loading, loaded or submitted for
		// them; a partly loaded set is not reloaded from here.
		if (h5BasePath == cacheH5BasePath
			&& groupFilesPath == cacheGroupPath
			&& (isLoading || loadedSounds.isNotEmpty() || submittedLoadCount > 0)) {
			return
		}
		preload(context, h5Url, groupFilesPath)
	}

	@Synchronized
	private fun markLoadFinished() {
		completedLoadCount++
		if (submittedLoadCount > 0 && completedLoadCount >= submittedLoadCount) {
			isLoading = false
			Log.d(TAG, "preload done loaded=${loadedSounds.size}/${fileMap.size}")
		}
	}

	@Synchronized
	fun release() {
		soundPool?.release()
		soundPool = null
		resetLoadedSounds()
		cacheH5BasePath = null
		cacheGroupPath = null
		isLoading = false
		submittedLoadCount = 0
		completedLoadCount = 0
	}

	@Synchronized
	private fun resetLoadedSounds() {
		loadedSounds.clear()
		pendingStemBySampleId.clear()
	}

	/**
	 * Reuses the current pool if one exists; a new pool allows 6 overlapping streams.
	 */
	private fun ensureSoundPool(context: Context): SoundPool {
		soundPool?.let { return it }
		val audioAttributes = AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build()
		val pool = SoundPool.Builder()
			.setMaxStreams(6)
			.setAudioAttributes(audioAttributes)
			.build()
		soundPool = pool
		return pool
	}

	private fun resolveH5BasePath(h5Url: String): String? {
		if (!h5Url.startsWith("file://")) return null
		if (h5Url.contains("android_asset")) return null
		val path = Uri.parse(h5Url).path ?: return null
		val htmlFile = File(path)
		val staticDir = htmlFile.parentFile ?: return null
		return if (staticDir.exists()) staticDir.absolutePath else null
	}

	/**
	 * For each extension, the h5 folder is checked before the group folder, so a group mp3 is
	 * chosen over an h5 ogg.
	 */
	private fun resolveSoundFile(stem: String, h5Base: String?, groupFilesPath: String): File? {
		for (ext in extensions) {
			val fileName = "$stem.$ext"
			if (h5Base != null) {
				val h5File = File(h5Base, "static/sounds/$fileName")
				if (h5File.isFile) return h5File
			}
			val groupFile = File(groupFilesPath, "keyboard/static/sounds/$fileName")
			if (groupFile.isFile) return groupFile
		}
		return null
	}

	/**
	 * An exception from openFd moves on to the next extension; null means no asset was found for
	 * this stem.
	 */
	private fun resolveAssetSound(context: Context, stem: String): AssetFileDescriptor? {
		for (ext in extensions) {
			try {
				return context.assets.openFd("keyboard/static/sounds/$stem.$ext")
			} catch (_: Exception) {
			}
		}
		return null
	}
}
