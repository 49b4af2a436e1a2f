package com.at.soplite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
