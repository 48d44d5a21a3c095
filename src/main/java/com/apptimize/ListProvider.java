/*
 * Supplies holders(); LegacyExperimentConfig.getEvents casts each yielded item to Holder.
 */
package com.apptimize;

public interface ListProvider {
    Iterable<?> holders();
}
