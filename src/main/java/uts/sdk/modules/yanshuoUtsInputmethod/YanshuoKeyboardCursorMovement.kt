/*
 * Moves the text cursor by a signed number of code points. It first reads the extracted text and
 * sets a collapsed selection directly. Only if that fails does it send one left or right arrow key
 * press per step. A zero offset returns true without touching the connection.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import io.dcloud.uts.toString
import kotlin.jvm.JvmStatic

object YanshuoKeyboardCursorMovement {
  @JvmStatic
  fun move(connection: InputConnection, offset: Int): Boolean {
    if (offset == 0) {
      return true
    }
    if (moveWithSelection(connection, offset)) {
      return true
    }
    return moveWithDirectionalKeys(connection, offset)
  }

  private fun moveWithSelection(connection: InputConnection, offset: Int): Boolean {
    return try {
      val extracted = connection.getExtractedText(ExtractedTextRequest(), 0) ?: return false
      val text = extracted.text?.toString(10) ?: return false
      if (extracted.selectionEnd < 0) {
        return false
      }
      val currentCursor = extracted.selectionEnd.coerceIn(0, text.length)
      val targetOffset = offsetByCodePointsSafely(text, currentCursor, offset)
      // selectionEnd is relative to the extracted text; adding startOffset makes the target
      // absolute for setSelection.
      val absoluteTarget = extracted.startOffset + targetOffset
      connection.setSelection(absoluteTarget, absoluteTarget)
    } catch (_: RuntimeException) {
      false
    }
  }

  private fun offsetByCodePointsSafely(text: String, cursor: Int, offset: Int): Int {
    val remainingCodePoints = if (offset < 0) {
      Character.codePointCount(text, 0, cursor)
    } else {
      Character.codePointCount(text, cursor, text.length)
    }
    val safeOffset = offset.coerceIn(-remainingCodePoints, remainingCodePoints)
    // Clamping keeps the move inside the text; for example, in "a😀b" with the cursor at 4, an
    // offset of -5 clamps to -3 and returns 0.
    return Character.offsetByCodePoints(text, cursor, safeOffset)
  }

  private fun moveWithDirectionalKeys(connection: InputConnection, offset: Int): Boolean {
    val keyCode = if (offset < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
    var movedAny = false
    repeat(kotlin.math.abs(offset)) {
      val down = connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
      val up = connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
      // Reports success if any down or up event in any step was accepted.
      movedAny = movedAny || down || up
    }
    return movedAny
  }
}
