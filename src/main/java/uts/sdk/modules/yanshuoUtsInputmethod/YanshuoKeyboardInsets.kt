package uts.sdk.modules.yanshuoUtsInputmethod

import android.view.View
import kotlin.jvm.JvmStatic

/**
 * 从键盘视图层级信息中推断“键盘内容应该从哪条坐标线开始渲染”。
 */
object YanshuoKeyboardInsets {

  /**
   * 调用方传入三份数据：
   *  - rootView：键盘的根视图
   *  - superVisibleTop：系统给出的键盘可见顶坐标
   *  - superContentTop：系统给出的 contentTopInsets
   *
   * 返回键盘可见区域的顶部 Y 坐标；若推断不出则返回 0。
   *
   * 推断顺序：
   *  1. rootView 在窗口中的 Y 坐标大于 0 → 取该值
   *  2. 否则回退到 superVisibleTop / superContentTop
   *  3. 否则返回 0
   */
  @JvmStatic
  fun resolveKeyboardTop(rootView: View?, superVisibleTop: Int, superContentTop: Int): Int {
    val rootY = peekRootLocY(rootView)
    if (rootY > 0) return rootY
    if (superVisibleTop > 0) return superVisibleTop
    if (superContentTop > 0) return superContentTop
    return 0
  }

  /**
   * 与 [resolveKeyboardTop] 类似，但首选从 keyboardContainer 读取。
   *
   * 优先取 keyboardContainer 在窗口中的 Y 坐标；取不到时，若 rootView 比
   * keyboardContainer 高，则返回两者高度差；否则回退到 [resolveKeyboardTop]。
   */
  @JvmStatic
  fun resolveKeyboardTopFallback(
    keyboardContainer: View?,
    rootView: View?,
    superVisibleTop: Int,
    superContentTop: Int,
  ): Int {
    // Zero means unknown here, so a view at Y 0 also falls through.
    val containerY = peekRootLocY(keyboardContainer)
    if (containerY > 0) return containerY
    val containerHeight = keyboardContainer?.height ?: 0
    val rootHeight = rootView?.height ?: 0
    // The height difference serves as the top. For example, a root of 800 with a container of 300
    // gives 500.
    if (rootHeight > containerHeight && containerHeight > 0) {
      return (rootHeight - containerHeight)
    }
    return resolveKeyboardTop(rootView, superVisibleTop, superContentTop)
  }

  @JvmStatic
  fun peekRootLocY(rootView: View?): Int {
    if (rootView == null) return 0
    val arr = IntArray(2)
    rootView.getLocationInWindow(arr)
    // Index 1 of the getLocationInWindow result is Y. A null view yields 0, which callers treat as
    // unknown.
    return arr[1]
  }
}
