/*
 * Public class with no fields or methods.
 */
package com.apptimize;

public class NullValue {
}
