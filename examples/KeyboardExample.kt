/*
 * Runs a text script against a KeyboardHost under Robolectric and prints each line with whatever
 * came back. A line starting with "{" goes through the page bridge; if it names a callback, the
 * run waits up to 20 s for that reply. A line starting with "api " is split by splitArgs, and each
 * argument is parsed as a JSON value and passed to host.api; a String answer then replaces $LAST
 * in later lines. After each line it drains leftover replies and page events, lists started
 * activities, and prints the hide and switch requests the service shadow has counted since the
 * previous line.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: mvn -q test -Dtest=KeyboardExample -Dscript=examples/demo.txt
 * A JSON line goes to the service as the page sends it; "api NAME ARG..." calls a module function.
 * "$LAST" in a line stands for the previous api call's text answer.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardExample {
    @Test
    fun run() {
        // The script path comes from the "script" system property and falls back to
        // examples/demo.txt.
        val script = File(System.getProperty("script") ?: "examples/demo.txt")
        // use closes the host, which destroys the service, even when a line throws.
        KeyboardHost().use { host ->
            println("page loaded: " + host.loadedUrl)
            var last = ""
            // Lines are trimmed first, so indentation never hides a leading "{", "#" or "api ".
            for (raw in script.readLines().map { it.trim() }) {
                // "$LAST" stands for the previous api call's text answer, such as a path.
                val line = raw.replace("\$LAST", last)
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> " + line)
                if (line.startsWith("{")) {
                    // The line is parsed only to read its callback name, and malformed JSON throws
                    // and ends the run here, before anything is sent.
                    val message = JSONObject(line)
                    host.send(line)
                    // awaitReply gives null after the 20000 ms timeout, in which case nothing is
                    // printed and the script goes on.
                    if (message.has("callback")) host.awaitReply(message.getString("callback"), 20000)?.let { println("< " + message.getString("callback") + " " + it) }
                    host.settle()
                } else if (line.startsWith("api ")) {
                    // parts[0] is the function name, and the rest are arguments; a JSON object or
                    // quoted string containing spaces stays one part.
                    val parts = splitArgs(line.substring(4))
                    // JSONTokener turns {...} into a JSONObject, "x" into a String, true into a
                    // Boolean and 3 into a number, which host.api then maps onto the method's
                    // parameter types.
                    val args = parts.drop(1).map { JSONTokener(it).nextValue() }
                    val reply = host.api(parts[0], args)
                    if (reply != null) println("< " + reply)
                    // Only a String answer updates last; an object answer leaves $LAST at its
                    // earlier value.
                    if (reply is String) last = reply
                    host.settle()
                }
                for ((name, json) in host.drain()) println("< " + name + " " + json)
                printStartedActivities()
                printSystemRequests()
            }
            println("editor text: " + host.editor.text)
        }
    }

    /**
     * nextStartedActivity removes each intent it returns, so every started activity is printed
     * once and the loop ends when the queue is empty.
     */
    private fun printStartedActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            // Only explicit intents carry a component, so implicit ones print without it.
            val component = intent.component?.let { " component=" + it.flattenToShortString() } ?: ""
            println("started activity: action=" + intent.action + " data=" + intent.data + component + " flags=0x" + Integer.toHexString(intent.flags))
        }
    }

    /**
     * These count how much of the shadow's running totals has already been printed; KeyboardHost
     * resets those totals to 0 when it is built.
     */
    private var hidesShown = 0
    private var switchesShown = 0

    /** The service's requests to the system since the last line, one line each. */
    private fun printSystemRequests() {
        // Prints one line per new request: with a total of 3 and 1 already shown, two lines
        // appear.
        while (hidesShown < RecordingInputMethodServiceShadow.hideRequests) {
            hidesShown++
            println("system: the input window was asked to hide")
        }
        while (switchesShown < RecordingInputMethodServiceShadow.switchRequests) {
            switchesShown++
            println("system: asked to switch to the next input method")
        }
    }

    /** Splits on spaces outside JSON strings, objects and arrays. */
    private fun splitArgs(text: String): List<String> {
        // Example: a {"k": [1, 2]} "p q" splits into a, {"k": [1, 2]} and "p q".
        val out = ArrayList<String>()
        val current = StringBuilder()
        var depth = 0
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (quoted) {
                current.append(c)
                // A backslash inside a string copies the next character as well, so \" does not
                // end the string.
                if (c == '\\' && i + 1 < text.length) current.append(text[++i]) else if (c == '"') quoted = false
            } else if (c == ' ' && depth == 0) {
                // The empty check stops repeated spaces from producing empty arguments.
                if (current.isNotEmpty()) out.add(current.toString())
                current.setLength(0)
            } else {
                if (c == '"') quoted = true
                // Brackets inside quoted strings never reach this branch, so they do not change
                // depth.
                if (c == '{' || c == '[') depth++
                if (c == '}' || c == ']') depth--
                current.append(c)
            }
            i++
        }
        // The last argument has no trailing space, so it is flushed here.
        if (current.isNotEmpty()) out.add(current.toString())
        return out
    }
}
