package com.apptimize;

final class BuildConfig {
    static final boolean PRODUCTION = true;
}
