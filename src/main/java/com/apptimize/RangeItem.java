package com.apptimize;

// A change that applies to a range of items of a list view
public class RangeItem extends StateChange {
    public RangeItem(Object event) {
        super(event);
    }
}
