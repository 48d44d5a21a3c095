/*
 * A CollectVisitor that, after any descend call gets proceed false, passes false to every later
 * descend call.
 */
package com.apptimize;

class FindVisitor extends CollectVisitor {
    FindVisitor(VariantVisitor callback) {
        super(callback);
    }

    @Override
    boolean descend(EntryItem node, boolean proceed) {
        stopped |= !proceed;
        return super.descend(node, !stopped);
    }
}
