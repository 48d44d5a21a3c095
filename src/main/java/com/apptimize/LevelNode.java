/*
 * A public class with no fields or methods of its own.
 */
package com.apptimize;

public class LevelNode {
}
