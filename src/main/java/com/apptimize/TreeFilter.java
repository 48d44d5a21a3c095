/*
 * Base for filters that decide which levels and scopes of a tree they accept, and that keep a list
 * of entry listeners. matches accepts every store unless a subclass overrides it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

abstract class TreeFilter {
    final List<EntryListener> listeners = new ArrayList<>();

    TreeFilter(Visitor visitor) {
    }

    public abstract boolean acceptsLevel(LevelNode level);

    public abstract boolean acceptsScope(ScopeNode scope);

    public boolean matches(ValueStore store) {
        return true;
    }
}
