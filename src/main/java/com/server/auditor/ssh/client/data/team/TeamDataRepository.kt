/*
 * Loads the top-level groups off the main thread and reports them on it. For each row without a
 * parent, the title goes through EncryptedStorage and is then parsed from JSON, and a recursive
 * query counts the hosts in that group and in all groups below it. Each result becomes a
 * GroupDBModel wrapped in a SharedGroup. loadOnMain is the shared helper that runs the read and
 * routes its result or failure.
 */
package com.server.auditor.ssh.client.data.team

import com.google.gson.Gson
import com.server.auditor.ssh.client.database.SharedDatabase
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Reads the top-level groups with their nested host counts. Titles are stored as JSON, encrypted
 * when encryption is on.
 */
class TeamDataRepository(
    private val database: SharedDatabase,
    private val dispatcher: CoroutineContext,
    private val encryptedStorage: EncryptedStorage,
    private val gson: Gson
) {

    fun loadSharedGroups(onLoaded: (List<SharedGroup>) -> Unit, onFailed: () -> Unit) =
        loadOnMain(dispatcher, ::readSharedGroups, onLoaded, onFailed)

    private fun readSharedGroups(): List<SharedGroup> {
        val db = database.readableDatabase
        val groups = ArrayList<SharedGroup>()
        db.rawQuery("SELECT _id, title, is_shared FROM groups WHERE parent_group_id IS NULL ORDER BY _id", null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Decryption passes the value through when encryption is off; the result is a JSON
                // string, so a stored "Prod" with its quotes parses to Prod. A failure to decrypt
                // or parse ends the whole read and reports onFailed.
                val title = gson.fromJson(encryptedStorage.decrypt(cursor.getString(1)), String::class.java)
                val model = GroupDBModel(id, title, cursor.getInt(2) != 0, countNestedHosts(id))
                groups.add(SharedGroup(model, 0))
            }
        }
        return groups
    }

    private fun countNestedHosts(groupId: Long): Int {
        // The tree starts with the group itself and then adds each child of a listed group, so for
        // group 1 with child 2 and grandchild 3, the hosts in groups 1, 2 and 3 are all counted.
        val sql = "WITH RECURSIVE tree(id) AS (SELECT ? UNION ALL " +
            "SELECT groups._id FROM groups JOIN tree ON groups.parent_group_id = tree.id) " +
            "SELECT COUNT(*) FROM hosts WHERE group_id IN (SELECT id FROM tree)"
        database.readableDatabase.rawQuery(sql, arrayOf(groupId.toString())).use { cursor ->
            cursor.moveToFirst()
            return cursor.getInt(0)
        }
    }
}

/**
 * Reads on dispatcher and reports on the main thread; any failure of the read reports onFailed.
 */
internal fun <T> loadOnMain(dispatcher: CoroutineContext, read: () -> T, onLoaded: (T) -> Unit, onFailed: () -> Unit) {
    MainScope().launch {
        // Only the read is guarded: an exception thrown by onLoaded is not turned into onFailed.
        val result = try {
            withContext(dispatcher) { read() }
        } catch (e: Exception) {
            onFailed()
            return@launch
        }
        onLoaded(result)
    }
}
