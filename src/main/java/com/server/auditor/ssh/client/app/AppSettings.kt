package com.server.auditor.ssh.client.app

/**
 * User-level settings of the app.
 */
interface AppSettings {
    /** Base URL of the API server, ending with a slash. */
    val apiBaseUrl: String
}
