/*
 * Subclass of Log with no members, so calls such as Logger.warn resolve to Log's static methods.
 */
package com.apptimize;

class Logger extends Log {
}
