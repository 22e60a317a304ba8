// Stand-in for the app framework's runtime (io.dcloud.uts), which the host app provides at run
// time: a JSON-like object that keeps its values by key.
package io.dcloud.uts

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    open fun set(key: String, value: Any?) {
        values[key] = value
    }

    open fun get(key: String): Any? = values[key]

    override fun toString(): String = values.toString()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    for ((key, value) in pairs) obj.set(key, value)
    return obj
}
