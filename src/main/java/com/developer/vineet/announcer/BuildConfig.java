package com.developer.vineet.announcer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
