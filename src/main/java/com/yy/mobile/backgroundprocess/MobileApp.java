/*
 * Application entry point that hands itself and its process name to RemoteProcess on every process
 * start.
 */
package com.yy.mobile.backgroundprocess;

import android.app.Application;

public class MobileApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        RemoteProcess.onMobileAppCreate(this, getProcessName());
    }
}
