package com.welnotro.android_vcble;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
