/*
 * One team member, known only by the email read from team_members.
 */
package com.server.auditor.ssh.client.navigation

class TeamMember(val email: String)
