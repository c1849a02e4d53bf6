package com.zaltatra.lbldemo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
