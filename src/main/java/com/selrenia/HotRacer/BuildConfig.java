package com.selrenia.HotRacer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
