/*
 * Predicate over one map entry, used to decide whether a string-keyed attribute is kept.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeFilter {
    boolean accepts(Map.Entry<String, Object> entry);
}
