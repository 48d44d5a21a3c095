/*
 * Experiment variable of type string. getStringValue casts the stored value and throws
 * ClassCastException if it is not a String.
 */
package com.apptimize;

public class StringExperimentVariable extends ExperimentVariable {
    public StringExperimentVariable(String value, boolean usesDefaultValue) {
        super("string", value, usesDefaultValue);
    }

    public String getStringValue() {
        return (String) getValue();
    }
}
