package com.server.auditor.ssh.client.database.models

/**
 * A group row. countAllNestedHosts counts the hosts in the group and in every group below it.
 */
class GroupDBModel(
    val idInDatabase: Long,
    val title: String,
    val isShared: Boolean,
    val countAllNestedHosts: Int
)
