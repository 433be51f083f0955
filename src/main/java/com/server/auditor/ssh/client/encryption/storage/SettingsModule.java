/*
 * Builds AppSettings over the default SharedPreferences of TermiusApplication's application
 * context.
 */
package com.server.auditor.ssh.client.encryption.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.SharedPreferencesAppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;

public final class SettingsModule {
    public AppSettings provideAppSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                TermiusApplication.getAppContext()
        );
        // Each call wraps the same default preferences file in a new object, so settings written
        // through one are read back by any other.
        return new SharedPreferencesAppSettings(preferences);
    }
}
