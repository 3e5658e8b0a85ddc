package com.smarthome;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
