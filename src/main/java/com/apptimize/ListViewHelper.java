/*
 * A final class whose only constructor takes a ViewTrackerManager and keeps no state.
 */
package com.apptimize;

final class ListViewHelper {
    ListViewHelper(ViewTrackerManager manager) {
    }
}
