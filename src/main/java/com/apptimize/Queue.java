/*
 * Bounded buffer that drops its oldest item when full and hands out all of its items at once. For
 * example, with capacity 3 and a, b, c held, adding d evicts a. items() then returns b, c, d and
 * empties the queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

class Queue<E> {
    private final int capacity;
    private final ArrayDeque<E> items = new ArrayDeque<E>();

    Queue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized Iterable<E> items() {
        List<E> taken = new ArrayList<E>(items);
        items.clear();
        return taken;
    }
}
