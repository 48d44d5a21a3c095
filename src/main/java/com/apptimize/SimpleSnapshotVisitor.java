/*
 * SnapshotVisitor with a null user id that uses the given collector as its entry handler.
 */
package com.apptimize;

class SimpleSnapshotVisitor extends SnapshotVisitor {
    SimpleSnapshotVisitor(SimpleVariableCollector collector) {
        super(null, collector);
    }
}
