/*
 * Enumerates the condition operators. fromString matches a name against the constant names and
 * maps any unknown name, or null, to UNRECOGNIZED.
 */
package com.apptimize;

public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, IS_TRUE,
    MAP_MATCHES, IN, NOT_IN, INTERSECTS, AND, OR, NOT, IS_UNDEFINED, IS_DEFINED,
    VALUE_ABSENT, VALUE_PRESENT, HAS_KEY, LACKS_KEY, KNOWN_OPERATOR, UNKNOWN_OPERATOR, UNRECOGNIZED;

    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            // UNRECOGNIZED is skipped during matching, so it is returned only as the fallback.
            if (operator != UNRECOGNIZED && operator.toString().equals(name)) {
                return operator;
            }
        }
        return UNRECOGNIZED;
    }
}
