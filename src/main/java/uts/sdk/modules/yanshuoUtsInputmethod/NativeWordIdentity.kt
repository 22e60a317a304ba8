/*
 * Lets int id arrays act as map keys: equality and hash follow the array contents, and the hash is
 * computed once at construction.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * 值相同即视为同一词。
 */
class NativeWordIdentity(private val ids: IntArray) {
	val length: Int = ids.size
	private val hash: Int = ids.contentHashCode()

	override fun hashCode(): Int = hash

	override fun equals(other: Any?): Boolean {
		if (other !is NativeWordIdentity) return false
		return ids.contentEquals(other.ids)
	}
}
