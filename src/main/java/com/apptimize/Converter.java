/*
 * Two-way mapping between a JSON-side type J and a remote type R that also exposes both classes.
 */
package com.apptimize;

public interface Converter<J, R> {
    J toJson(R value);

    R fromJson(J json);

    Class<J> getJavaType();

    Class<R> getRemoteType();
}
