package com.draravel.deviantart;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
