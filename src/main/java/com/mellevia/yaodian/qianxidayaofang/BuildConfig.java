package com.mellevia.yaodian.qianxidayaofang;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
