/*
 * A SnapshotVisitor that hands a null first argument and the given collector to its superclass.
 */
package com.apptimize;

class FlagKeyVisitor extends SnapshotVisitor {
    FlagKeyVisitor(FlagKeyCollector collector) {
        super(null, collector);
    }
}
