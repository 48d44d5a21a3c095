package com.apptimize;

/**
 * Supplies the {@link ConfigSnapshot} built by an {@link ExperimentManager}.
 */
public class SessionProvider implements SessionSource {

	public SessionProvider(final ExperimentManager manager) {
		this.manager = manager;
	}

	@Override
	public ConfigSnapshot getSession() {
		return manager.buildSnapshot();
    }

	final ExperimentManager manager;
}
