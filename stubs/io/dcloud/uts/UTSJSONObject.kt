// Stand-in for the app framework's runtime (io.dcloud.uts), which the host app provides at run
// time: a JSON-like object that keeps its values by key.
package io.dcloud.uts

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    open fun set(key: String, value: Any?) {
        values[key] = value
    }

    open fun get(key: String): Any? = values[key]

    /** JSON text, as the framework shows the object to scripts. */
    override fun toString(): String {
        val json = org.json.JSONObject()
        for ((key, value) in values) json.put(key, toJsonValue(value))
        return json.toString()
    }

}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    for ((key, value) in pairs) obj.set(key, value)
    return obj
}

private fun toJsonValue(value: Any?): Any? = when (value) {
    null -> org.json.JSONObject.NULL
    is UTSJSONObject -> org.json.JSONObject(value.toString())
    is Collection<*> -> org.json.JSONArray(value.map { toJsonValue(it) })
    else -> value
}
