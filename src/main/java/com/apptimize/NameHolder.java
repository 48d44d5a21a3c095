/*
 * Mutable holder for one package-visible name, null until assigned.
 */
package com.apptimize;

public class NameHolder {
    String name;
}
