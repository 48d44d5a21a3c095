/*
 * Keeps two maps from the same key, one to the key's owner and one to its binding list, and
 * synchronizes every access on the cache. remove clears both maps in one locked step. getOwners
 * and getKeys hand back copies, so callers can iterate them without holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// Owners and bindings of tracked keys; weak keys let activities and objects go
final class TrackingCache<K> {
    private final Map<K, Owner> owners;
    private final Map<K, List<AttributeMap>> bindings;

    TrackingCache(boolean weakKeys) {
        // Both maps use the same key kind. With weak keys, an entry disappears once its key is no
        // longer reachable elsewhere, so getKeys can shrink between calls without any remove.
        owners = weakKeys ? new WeakHashMap<K, Owner>() : new HashMap<K, Owner>();
        bindings = weakKeys ? new WeakHashMap<K, List<AttributeMap>>() : new HashMap<K, List<AttributeMap>>();
    }

    synchronized Owner getOwner(K key) {
        return owners.get(key);
    }

    synchronized void putOwner(K key, Owner owner) {
        owners.put(key, owner);
    }

    synchronized List<AttributeMap> getBindings(K key) {
        return bindings.get(key);
    }

    synchronized void putBindings(K key, List<AttributeMap> list) {
        bindings.put(key, list);
    }

    synchronized void remove(K key) {
        owners.remove(key);
        bindings.remove(key);
    }

    synchronized Collection<Owner> getOwners() {
        return new ArrayList<Owner>(owners.values());
    }

    synchronized Collection<K> getKeys() {
        // Keys are taken from the owner map only, so a key that got bindings but never an owner is
        // not listed.
        return new ArrayList<K>(owners.keySet());
    }
}
