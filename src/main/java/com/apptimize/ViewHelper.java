/*
 * Holds no state; its constructor takes a tracker manager and keeps nothing.
 */
package com.apptimize;

final class ViewHelper {
    ViewHelper(ViewTrackerManager manager) {
    }
}
