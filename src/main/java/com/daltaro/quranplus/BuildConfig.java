package com.daltaro.quranplus;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
