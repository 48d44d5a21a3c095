/*
 * Public class with no members, so only its type and identity can be used.
 */
package com.apptimize;

public class ScopeNode {
}
