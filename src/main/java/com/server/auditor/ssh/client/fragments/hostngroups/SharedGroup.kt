/*
 * Pairs a group row with the view type it is shown with.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.GroupDBModel

class SharedGroup(val model: GroupDBModel, val viewType: Int)
