/*
 * Lazily creates one factory for the process under a class lock, and with it one
 * SyncServiceHelper, so every caller of getSyncServiceHelper shares the same helper.
 */
package com.server.auditor.ssh.client.app;

/**
 * Holds the app's sync-side services.
 */
public final class SAFactory {

    private static SAFactory instance;

    private final SyncServiceHelper syncServiceHelper = new SyncServiceHelper();

    private SAFactory() {
    }

    public static synchronized SAFactory getInstance() {
        if (instance == null) {
            instance = new SAFactory();
        }
        return instance;
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return syncServiceHelper;
    }
}
