package com.apptimize;

public class NameHolder {
    @SuppressWarnings("unused")
    private String name;
}
