// Stand-in for the app framework's runtime (io.dcloud.uts): its array type, a growable list.
package io.dcloud.uts

open class UTSArray<E>() : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    companion object {
        fun <E> fromNative(array: Array<E>): UTSArray<E> {
            val result = UTSArray<E>()
            result.addAll(array)
            return result
        }
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val result = UTSArray<E>()
    result.addAll(items)
    return result
}
