package com.apptimize;

public interface ResultSource {
    Result getResult();
}
