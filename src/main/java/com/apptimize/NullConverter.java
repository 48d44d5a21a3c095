/*
 * Maps NullValue to JSON null: toJson returns JSONObject.NULL for any input, and fromJson ignores
 * its argument and returns a new NullValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class NullConverter implements Converter<Object, NullValue> {
    @Override
    public Object toJson(NullValue value) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue fromJson(Object json) {
        return new NullValue();
    }

    @Override
    public Class<Object> getJavaType() {
        return Object.class;
    }

    @Override
    public Class<NullValue> getRemoteType() {
        return NullValue.class;
    }
}
