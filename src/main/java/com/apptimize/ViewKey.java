package com.apptimize;

// A window (a dialog or another object with its own root view), equal by its target
final class ViewKey {
    private final Object target;

    ViewKey(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ViewKey && ((ViewKey) other).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }
}
