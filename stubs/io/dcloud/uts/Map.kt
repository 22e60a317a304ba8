// Stand-in for the app framework's runtime (io.dcloud.uts): its Map, a hash map in insertion order.
package io.dcloud.uts

open class Map<K, V>() : LinkedHashMap<K, V>() {
    fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }

    fun has(key: K): Boolean = containsKey(key)
}
