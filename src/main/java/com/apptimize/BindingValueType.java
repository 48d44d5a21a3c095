/*
 * The value kinds a binding key declares; toolbar titles use TEXT.
 */
package com.apptimize;

enum BindingValueType {
    INTEGER, FLOAT, BOOLEAN, TEXT
}
