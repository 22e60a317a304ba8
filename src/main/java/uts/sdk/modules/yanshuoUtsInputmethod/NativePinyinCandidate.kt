/*
 * Holds one candidate with its frequency and match details. Word and pinyin given as empty strings
 * are resolved later from the providers, and the candidate can be written out as JSON.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import org.json.JSONObject

class NativePinyinCandidate(
  word: String,
  pinyin: String,
  val freq: Long,
  val posId: Int = 0,
  val tag: Int = 0,
  val matchedInput: String = "",
  val matchSource: String = "native",
  val priority: Int = 0,
  val charIds: IntArray? = null,
  /** Used to resolve word/pinyin lazily when they were passed in empty. */
  private val wordProvider: (() -> String)? = null,
  private val pinyinProvider: (() -> String)? = null,
) {
  /**
   * An empty argument is stored as null so the getter falls back to the provider. The getter then
   * caches that result, even if it is empty, so each provider runs at most once.
   */
  private var cachedWord: String? = word.takeIf { it.isNotEmpty() }
  private var cachedPinyin: String? = pinyin.takeIf { it.isNotEmpty() }
  /**
   * Uses charIds when present, otherwise counts code points of the constructor word. A word left
   * empty for lazy resolution therefore has length 0 unless charIds is given.
   */
  val wordLength: Int = charIds?.size ?: word.codePointCount(0, word.length)
  val wordIdentityToken: NativeWordIdentity? = charIds?.let(::NativeWordIdentity)

  val word: String get() = cachedWord ?: wordProvider?.invoke().orEmpty().also { cachedWord = it }
  val pinyin: String get() = cachedPinyin ?: pinyinProvider?.invoke().orEmpty().also { cachedPinyin = it }

  /**
   * Passes only the cached values along with the providers, so fields not yet resolved can still
   * be resolved later in the copy.
   */
  fun copy(
    freq: Long = this.freq,
  ): NativePinyinCandidate {
    return NativePinyinCandidate(
      word = cachedWord.orEmpty(),
      pinyin = cachedPinyin.orEmpty(),
      freq = freq,
      posId = posId,
      tag = tag,
      matchedInput = matchedInput,
      matchSource = matchSource,
      priority = priority,
      charIds = charIds,
      wordProvider = wordProvider,
      pinyinProvider = pinyinProvider,
    )
  }

  /**
   * freq is written under two keys. An empty matchedInput falls back to the pinyin with spaces
   * removed, for example "ni hao" becomes "nihao". Calling this resolves both lazy fields.
   */
  fun toJson(): JSONObject =
    JSONObject()
      .put("word", word)
      .put("pinyin", pinyin)
      .put("freq", freq)
      .put("frequency", freq)
      .put("posId", posId)
      .put("tag", tag)
      .put("matchedInput", matchedInput.ifEmpty { pinyin.replace(" ", "") })
      .put("matchSource", matchSource)
      .put("priority", priority)
}
