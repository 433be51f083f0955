/*
 * Runs the app in one Robolectric test driven by system properties. Stored preferences and
 * database rows are written first. An activity is then built from an intent, and a loop walks the
 * screens it opens. pairs and typed turn property text into keys and typed values, store and
 * storeDatabase write them, and show prints the visible text that texts collects. The screens list
 * works as a back stack whose top is always the screen being shown or sent back.
 */
package com.server.auditor.ssh.client

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, the way README.md describes: writes the stored state given in
 * start.* properties as sync would, starts start.activity (the launcher by default) with
 * start.extras, follows each screen it opens, presses back start.back times, and prints what each
 * screen shows. Values are key=value pairs split by ';'; now-N and now+N are times in epoch ms;
 * start.members is a list of e-mails split by ',' and start.groups pairs title=hosts[:shared].
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Splits on ';' and keeps only entries that hold '='. The key is trimmed and the value is not,
     * and only the first '=' splits, so "a= x=y" gives "a" to " x=y". An unset property yields an
     * empty list.
     */
    private fun pairs(name: String): List<Pair<String, String>> =
        System.getProperty(name).orEmpty().split(';').filter { it.contains('=') }
            .map { it.substringBefore('=').trim() to it.substringAfter('=') }

    /**
     * Order matters: booleans first, then now offsets, then Int, then Long for numbers too big for
     * Int. "now-5000" becomes the current time minus 5000, and "now+5000" has its '+' removed
     * before parsing. Anything else stays a String.
     */
    private fun typed(value: String): Any = when {
        value == "true" || value == "false" -> value.toBoolean()
        value.startsWith("now") -> System.currentTimeMillis() + value.removePrefix("now").replace("+", "").toLong()
        value.toIntOrNull() != null -> value.toInt()
        value.toLongOrNull() != null -> value.toLong()
        else -> value
    }

    /**
     * Ints are widened and written with putLong, so a stored number is always read back as a Long.
     * commit writes synchronously, so the values exist before any activity starts.
     */
    private fun store(preferences: SharedPreferences, name: String) {
        val editor = preferences.edit()
        for ((key, raw) in pairs(name)) {
            when (val value = typed(raw)) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putLong(key, value.toLong())
                is Long -> editor.putLong(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
    }

    private fun storeDatabase() {
        // Each non-blank entry becomes one team_members row.
        System.getProperty("start.members").orEmpty().split(',').filter { it.isNotBlank() }.forEach(::addMember)
        for ((title, spec) in pairs("start.groups")) {
            val parts = spec.split(':')
            // The title is wrapped in quotes to match the quoted titles the tests store.
            // "Ops=3:shared" adds a shared group with 3 hosts, while "Ops=3" adds an unshared one.
            // A non-numeric host count throws.
            addGroup("\"$title\"", shared = parts.getOrNull(1) == "shared", hosts = parts[0].toInt())
        }
    }

    private fun texts(view: View, out: MutableList<String>) {
        // An invisible or gone view hides its whole subtree, so none of its texts are printed.
        // Buttons and edit fields count because they are TextViews.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it), out) }
    }

    private fun show(activity: Activity) {
        // Idles the main looper once, so pending UI work lands before the texts are read.
        waitUntil { true }
        val shown = mutableListOf<String>()
        texts(activity.window.decorView, shown)
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
        shown.forEach { println("   $it") }
    }

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        // All state is written before the activity is built, since setup() runs its create, start
        // and resume right away.
        store(sensitive(), "start.sensitive")
        store(insensitive(), "start.insensitive")
        store(PreferenceManager.getDefaultSharedPreferences(application), "start.settings")
        storeDatabase()

        val intent = Intent().setClassName(application, application.packageName +
            (System.getProperty("start.activity") ?: ".subscription.ExpiredSubscriptionActivity"))
        // Only Boolean and Int extras keep their type. Longs, including now offsets, are put as
        // strings.
        for ((key, raw) in pairs("start.extras")) {
            when (val value = typed(raw)) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // setClassName always sets the component, so the !! holds here.
        val screens = mutableListOf(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get())
        var backs = System.getProperty("start.back")?.toInt() ?: 0
        while (true) {
            show(screens.last())
            // Screens the top one started are followed before any back press is spent. An intent
            // with no component, such as an implicit view, is not built, and the walk ends unless
            // presses remain.
            val started = shadowOf(screens.last()).nextStartedActivityForResult
            if (started != null && started.intent.component != null) {
                val type = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
                screens.add(Robolectric.buildActivity(type, started.intent).setup().get())
            } else if (backs-- > 0) {
                val top = screens.last()
                (top as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                // If the press does not finish the screen within waitUntil's rounds, the press is
                // still used up, and the loop shows the same screen again.
                if (runCatching { waitUntil { top.isFinishing } }.isFailure) continue
                // The last screen is printed once more, now marked finished, and the walk ends.
                if (screens.size == 1) {
                    show(top)
                    break
                }
                screens.remove(top)
                // Hands the finished screen's result code and data to the screen below, as
                // onActivityResult would, so that screen can react before it is shown again.
                shadowOf(screens.last()).receiveResult(top.intent, shadowOf(top).resultCode, shadowOf(top).resultIntent)
            } else {
                break
            }
        }
    }
}
