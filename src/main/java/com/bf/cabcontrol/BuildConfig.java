package com.bf.cabcontrol;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
