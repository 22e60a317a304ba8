/*
 * Shared exception whose fillInStackTrace returns itself, so no stack is captured.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal object SupersededRequestException : RuntimeException() {
  override fun fillInStackTrace(): Throwable = this
}
