package com.apptimize;

// Drops the metadata of the previous config when a new one arrives
class MetadataResetListener implements UpdateListener {
    final MetadataHolder metadata;

    MetadataResetListener(MetadataHolder metadata) {
        this.metadata = metadata;
    }

    @Override
    public void onUpdate(ExperimentBase config) {
        metadata.update(DefaultSettings.instance);
    }
}
