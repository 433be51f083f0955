package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value storage: a sensitive file (account, encryption and subscription state, as
 * sync stores them) and an insensitive one (trial state and choices on this device).
 */
public final class AppStorage {

    private static AppStorage instance;

    private AppStorage() {
    }

    public static synchronized AppStorage getInstance() {
        if (instance == null) {
            instance = new AppStorage();
        }
        return instance;
    }

    public SharedPreferences getSensitiveKeyValueRepository() {
        return TermiusApplication.getAppContext().getSharedPreferences("sensitive_storage", Context.MODE_PRIVATE);
    }

    public SharedPreferences getInsensitiveKeyValueRepository() {
        return TermiusApplication.getAppContext().getSharedPreferences("insensitive_storage", Context.MODE_PRIVATE);
    }

    /**
     * The stored account, or null until one is stored.
     */
    public ApiKey getApiKey() {
        return ApiKey.fromStorage(getSensitiveKeyValueRepository());
    }

    public boolean isEncryptionEnabled() {
        return getSensitiveKeyValueRepository().getBoolean("encryption_enabled", false);
    }
}
