package com.lorvivel.zombies;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
