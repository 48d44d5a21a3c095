package com.apptimize;

class ConfigTask implements Runnable {
    final ConfigRunnable runnable;

    ConfigTask(ConfigRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.manager.syncWithServer();
    }
}
