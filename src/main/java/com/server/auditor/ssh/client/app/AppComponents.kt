/*
 * Hands out the app's shared objects from static calls: one Gson kept for the process, the
 * database helper held by the application, the main and IO dispatchers, and new HelpCenter and
 * ApiClient objects built on the application context.
 */
package com.server.auditor.ssh.client.app

import com.google.gson.Gson
import com.server.auditor.ssh.client.database.SharedDatabase
import com.server.auditor.ssh.client.encryption.storage.SettingsModule
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * Provides the app's shared components.
 */
class AppComponents {
    companion object {
        private val gson = Gson()

        fun provideSharedDatabase(): SharedDatabase = (TermiusApplication.getAppContext() as TermiusApplication).sharedDatabase

        fun provideGson(): Gson = gson

        fun provideMainDispatcher(): CoroutineDispatcher = Dispatchers.Main

        fun getBackgroundContext(): CoroutineContext = Dispatchers.IO

        fun provideHelpCenter(): HelpCenter = HelpCenter(TermiusApplication.getAppContext())

        /**
         * Each call builds a new client and reads the settings anew; every client shares the one
         * Gson.
         */
        fun apiProvider(): ApiClient = ApiClient(
            SettingsModule().provideAppSettings(TermiusApplication.getAppContext()),
            gson
        )
    }
}
