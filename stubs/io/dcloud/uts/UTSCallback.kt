// Stand-in for the app framework's runtime (io.dcloud.uts): a script callback. The framework hands
// the module one per call; invoke passes the payload on to the function behind it.
package io.dcloud.uts

open class UTSCallback(private val function: (Any?) -> Unit) {
    var fnJS: Any? = null

    fun invoke(vararg args: Any?) {
        function(args.firstOrNull())
    }
}
