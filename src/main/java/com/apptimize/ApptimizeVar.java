/*
 * Named, typed variable with a default value. The factories tag each variable with a type string,
 * the constructor registers the variable in VariableStore under its name, and value asks
 * Apptimize.getValue for the current value.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String defaultStringValue;

    ApptimizeVar(String name, String type, T defaultValue, String defaultStringValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.defaultStringValue = defaultStringValue;
        // Registration happens during construction, so creating two variables with the same name
        // calls register twice for that name.
        VariableStore.register(name, this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        // The String and Integer factories both leave defaultStringValue null.
        return new ApptimizeVar<String>(name, "string", defaultValue, null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, "int", defaultValue, null);
    }

    public T value() {
        return Apptimize.getValue(this);
    }
}
