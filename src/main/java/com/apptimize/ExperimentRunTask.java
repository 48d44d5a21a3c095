/*
 * Captures a variant and whether it is a new enrollment, so that the manager is told the variant
 * ran later, on whatever executor runs this task.
 */
package com.apptimize;

class ExperimentRunTask implements Runnable {
    final ExperimentManager manager;
    final Experiment experiment;
    final boolean isNewEnrollment;

    ExperimentRunTask(ExperimentManager manager, Experiment experiment, boolean isNewEnrollment) {
        this.manager = manager;
        this.experiment = experiment;
        this.isNewEnrollment = isNewEnrollment;
    }

    @Override
    public void run() {
        manager.notifyExperimentRun(experiment, isNewEnrollment);
    }
}
