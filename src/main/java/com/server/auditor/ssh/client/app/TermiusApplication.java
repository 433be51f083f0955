package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.server.auditor.ssh.client.database.SharedDatabase;

/**
 * The application class. Its context is reached from anywhere through getAppContext(); it holds
 * the app's one database helper.
 */
public class TermiusApplication extends Application {

    private static Context appContext;

    private SharedDatabase sharedDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public synchronized SharedDatabase getSharedDatabase() {
        if (sharedDatabase == null) {
            sharedDatabase = new SharedDatabase(this);
        }
        return sharedDatabase;
    }
}
