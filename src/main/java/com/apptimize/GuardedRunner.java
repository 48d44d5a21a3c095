/*
 * Runs a task and logs any Throwable it throws under the given tag, instead of letting it
 * propagate.
 */
package com.apptimize;

final class GuardedRunner {
    private GuardedRunner() {
    }

    static void run(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Log.errorWithCause(tag, "Task failed: " + task, t);
        }
    }
}
