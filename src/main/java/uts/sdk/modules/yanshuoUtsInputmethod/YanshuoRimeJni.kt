package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * Loads the Rime native library chain (`c++_shared`, `rime`, `yanshuo_rime`) once per process,
 * records the load result and error, and declares the JNI entry points.
 */
object YanshuoRimeJni {
  @Volatile
  private var loaded = false

  @Volatile
  private var loadTried = false

  @Volatile
  private var loadError: String? = null

  /**
   * Checking availability triggers the one-time load attempt.
   */
  @JvmStatic
  fun isAvailable(): Boolean {
    return ensureLoaded()
  }

  @JvmStatic
  fun lastLoadError(): String? {
    return loadError
  }

  @JvmStatic
  @Synchronized
  fun ensureLoaded(): Boolean {
    if (loaded) {
      return true
    }
    // A failed attempt is never retried; later calls return false until the process restarts.
    if (loadTried) {
      return false
    }
    loadTried = true
    // c++_shared may already be loaded by the system, so its failure is ignored.
    try {
      System.loadLibrary("c++_shared")
    } catch (ignored: Throwable) {
    }
    try {
      // Any failure from here on lands in the catch and is recorded.
      System.loadLibrary("rime")
      System.loadLibrary("yanshuo_rime")
      // Loading the libraries is not enough; the native side must also confirm.
      val nativeLoaded = nativeIsLoaded()
      loaded = nativeLoaded
      if (!nativeLoaded) {
        loadError = "nativeIsLoaded_false"
        return false
      }
      return true
    } catch (throwable: Throwable) {
      loaded = false
      // Falls back to the exception class name when there is no message.
      loadError = throwable.message ?: throwable.javaClass.simpleName
      return false
    }
  }

  @JvmStatic
  external fun nativePinyinAvailable(): Boolean

  @JvmStatic
  external fun nativePrepare(
    sharedDir: String,
    userDir: String,
  ): String

  @JvmStatic
  external fun nativeReset(): String

  @JvmStatic
  external fun nativeInvalidate(): String

  @JvmStatic
  external fun nativeQuery(
    input: String,
    limit: Int,
  ): String

  @JvmStatic
  external fun nativeQueryPinyin(
    input: String,
    limit: Int,
  ): String

  @JvmStatic
  external fun nativeRecreateSession(pinyin: Boolean): String

  @JvmStatic
  private external fun nativeIsLoaded(): Boolean
}
