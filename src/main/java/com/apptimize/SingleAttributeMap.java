/*
 * HashMap that holds one key-value pair from construction.
 */
package com.apptimize;

import java.util.HashMap;

class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
