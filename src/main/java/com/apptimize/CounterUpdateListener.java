package com.apptimize;

// Drops the metadata of the previous config when a new one arrives
class CounterUpdateListener implements UpdateListener {
    final Counters counters;

    CounterUpdateListener(Counters counters) {
        this.counters = counters;
    }

    @Override
    public void onUpdate(ExperimentBase config) {
        counters.update(DefaultSettings.instance);
    }
}
