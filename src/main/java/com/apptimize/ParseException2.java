package com.apptimize;

import org.json.JSONException;

public class ParseException2 extends JSONException {
    public ParseException2(String message) {
        super(message);
    }
}
