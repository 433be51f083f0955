/*
 * Reads every team member's email from the shared database in _id order on the given dispatcher,
 * then reports the list, or the failure, on the main thread through loadOnMain.
 */
package com.server.auditor.ssh.client.data.sharing

import com.server.auditor.ssh.client.data.team.loadOnMain
import com.server.auditor.ssh.client.database.SharedDatabase
import com.server.auditor.ssh.client.navigation.TeamMember
import kotlin.coroutines.CoroutineContext

/**
 * Reads the members of the team that the groups are shared with.
 */
class SharedGroupsRepository(private val database: SharedDatabase, private val dispatcher: CoroutineContext) {

    fun loadTeamMembers(onLoaded: (List<TeamMember>) -> Unit, onFailed: () -> Unit) =
        loadOnMain(dispatcher, ::readTeamMembers, onLoaded, onFailed)

    private fun readTeamMembers(): List<TeamMember> {
        val members = ArrayList<TeamMember>()
        // use closes the cursor even when a read throws; an empty table gives an empty list, which
        // is reported as loaded, not as failed.
        database.readableDatabase.rawQuery("SELECT email FROM team_members ORDER BY _id", null).use { cursor ->
            while (cursor.moveToNext()) {
                members.add(TeamMember(cursor.getString(0)))
            }
        }
        return members
    }
}
