package com.selsarix.bd.app;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
