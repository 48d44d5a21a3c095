/*
 * Shapes a value can take, from single values and collections to composites, providers and an
 * invalid marker.
 */
package com.apptimize;

public enum ValueType {
    VALUE, LIST, SET, MAP, COMPOSITE, PROVIDER, INVALID
}
