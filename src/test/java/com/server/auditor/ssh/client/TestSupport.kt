package com.server.auditor.ssh.client

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import com.server.auditor.ssh.client.app.SharedPreferencesAppSettings
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppStorage
import com.server.auditor.ssh.client.interactors.trial.TrialSubscriptionInteractor
import com.server.auditor.ssh.client.subscription.ExpiredSubscriptionActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

fun sensitive(): SharedPreferences = AppStorage.getInstance().sensitiveKeyValueRepository

fun insensitive(): SharedPreferences = AppStorage.getInstance().insensitiveKeyValueRepository

/** Runs the main looper, and waits for background work, until done() holds. */
fun waitUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    assertTrue("condition not reached", done())
}

/** Adds a group row, as sync would, with hosts right in it; returns its id. */
fun addGroup(title: String, shared: Boolean, parent: Long? = null, hosts: Int = 0): Long {
    val db = AppComponents.provideSharedDatabase().writableDatabase
    db.execSQL("INSERT INTO groups (title, parent_group_id, is_shared) VALUES (?, ?, ?)", arrayOf(title, parent, if (shared) 1 else 0))
    val id = db.compileStatement("SELECT MAX(_id) FROM groups").simpleQueryForLong()
    repeat(hosts) { db.execSQL("INSERT INTO hosts (group_id) VALUES (?)", arrayOf(id)) }
    return id
}

fun addMember(email: String) =
    AppComponents.provideSharedDatabase().writableDatabase.execSQL("INSERT INTO team_members (email) VALUES (?)", arrayOf(email))

fun storeAccount() {
    sensitive().edit().putString("username", "alice").putString("api_key", "secret-key").commit()
}

fun storeTeamTrialEnd(endTime: Long) {
    insensitive().edit().putLong(TrialSubscriptionInteractor.TEAM_TRIAL_END_TIME, endTime).commit()
}

/** Starts the replacement API server on a free loopback port and points the app's setting at it. */
fun startApiServer(): ApiServer {
    val server = ApiServer.start(0)
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(SharedPreferencesAppSettings.API_BASE_URL, "http://127.0.0.1:${server.port()}/").commit()
    return server
}

/** Starts the app's launcher activity as the system would. */
fun launchApp(trialExpired: Boolean = false): ExpiredSubscriptionActivity {
    val intent = Intent().putExtra(ExpiredSubscriptionActivity.EXTRA_TRIAL_EXPIRED, trialExpired)
    val activity = Robolectric.buildActivity(ExpiredSubscriptionActivity::class.java, intent).setup().get()
    waitUntil { true }
    return activity
}

/** Starts the activity that activity started for result, and returns it with the request code. */
fun <T : Activity> startNext(activity: Activity, type: Class<T>): Pair<T, Int> {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertTrue(started.intent.component?.className == type.name)
    val next = Robolectric.buildActivity(type, started.intent).setup().get()
    waitUntil { true }
    return next to started.requestCode
}
