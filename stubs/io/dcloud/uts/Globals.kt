// Stand-in for the app framework's runtime (io.dcloud.uts): the script globals and number and
// string helpers the module calls.
package io.dcloud.uts

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun random(): Number = kotlin.random.Random.nextDouble()
}

private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz"

/** Number to text in a radix, as scripts do: whole numbers plainly, fractions with a point. */
fun Number.toString(radix: Int): String {
    if (this is Double || this is Float) {
        val value = this.toDouble()
        if (value.isNaN() || value.isInfinite()) return value.toString()
        val whole = kotlin.math.floor(kotlin.math.abs(value)).toLong()
        var fraction = kotlin.math.abs(value) - whole
        val text = StringBuilder(if (value < 0) "-" else "").append(java.lang.Long.toString(whole, radix))
        if (fraction > 0.0) {
            text.append('.')
            var digits = 0
            while (fraction > 0.0 && digits < 20) {
                fraction *= radix
                val digit = fraction.toInt()
                text.append(DIGITS[digit])
                fraction -= digit
                digits += 1
            }
        }
        return text.toString()
    }
    return java.lang.Long.toString(this.toLong(), radix)
}

fun CharSequence.toString(radix: Int): String = this.toString()

fun Any?.toString_number_nullable(radix: Int = 10): String {
    return when (this) {
        null -> "null"
        is Number -> this.toString(radix)
        else -> this.toString()
    }
}

fun numberEquals(a: Number?, b: Number?): Boolean {
    if (a == null || b == null) return a == b
    return a.toDouble() == b.toDouble()
}

fun String.indexOf(searchString: String): Number = this.indexOf(searchString, 0, false)

fun String.toLowerCase(): String = this.lowercase()
