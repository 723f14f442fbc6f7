package com.galroria.droidicious.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
