package com.lorribex.mogen.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
