package com.apptimize;

enum HookFlags {
    INTEGER, FLOAT, BOOLEAN, TEXT
}
