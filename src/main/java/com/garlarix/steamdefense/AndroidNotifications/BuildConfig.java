package com.garlarix.steamdefense.AndroidNotifications;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
