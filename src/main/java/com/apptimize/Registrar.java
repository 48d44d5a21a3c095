/*
 * Interface for taking a RegistrarCallback and for adding Transport.Task listeners.
 */
package com.apptimize;

public interface Registrar {
    void register(RegistrarCallback callback);

    void addListener(Transport.Task task);
}
