/*
 * Passes text to setComposingText with new cursor position 1, just after the text; empty text sets
 * an empty composing text, and the other parameters are ignored.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.view.inputmethod.InputConnection

/** 设置输入框的 composing 文本；location、length、highlight 当前未使用 */
object YanshuoKeyboardComposingText {
  fun apply(
    connection: InputConnection,
    text: String,
    @Suppress("UNUSED_PARAMETER") location: Int,
    @Suppress("UNUSED_PARAMETER") length: Int,
    @Suppress("UNUSED_PARAMETER") highlight: Boolean = false
  ) {
    if (text.isEmpty()) {
      connection.setComposingText("", 1)
      return
    }
    connection.setComposingText(text, 1)
  }
}
