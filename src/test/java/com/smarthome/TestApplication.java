package com.smarthome;

import android.app.Application;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executors;

/**
 * The application of each test (robolectric.properties). AsyncTask's serial queue is static and outlives a test, so
 * a login task that an ended test left waiting held back the next tests' tasks: each test gets a queue of its own.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }
}
