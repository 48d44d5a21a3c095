/*
 * Class with only a constructor, which takes an ExperimentManager.
 */
package com.apptimize;

class RegistrarCallback {
    RegistrarCallback(ExperimentManager manager) {
    }
}
