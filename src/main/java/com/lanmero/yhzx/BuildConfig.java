package com.lanmero.yhzx;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
