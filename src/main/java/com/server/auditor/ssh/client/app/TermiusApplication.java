package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

/**
 * The application class. Its context is reached from anywhere through getAppContext().
 */
public class TermiusApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
