/*
 * Static reads of an ApptimizeVar's fields from inside the package. The full name and the key both
 * return the variable's name, and getValue calls value().
 */
package com.apptimize;

final class VariableAccessor {
    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getFullName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getKey(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getDefaultStringValue(ApptimizeVar<?> var) {
        return var.defaultStringValue;
    }

    static Object getValue(ApptimizeVar<?> var) {
        return var.value();
    }
}
