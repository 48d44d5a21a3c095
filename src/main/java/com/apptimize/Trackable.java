/*
 * Contract for a tracked view node: binding to an owner at an index, reloading and collecting
 * children, refreshing state when a parent is dirty, recording bound setter calls, and firing
 * enter and exit events.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

interface Trackable extends TrackableHolder {
    void reloadChildren();

    void bind(TrackableHolder owner, Integer index);

    void freeze();

    void refreshState();

    void updateChildren();

    void collectChildren(Set<TrackableHolder> acc);

    void refreshIfNeeded(boolean parentDirty, Set<TrackableHolder> valid);

    void trackMethod(BindingKey key, Method method);

    void fireEnterEvents();

    void fireExitEvents();
}
