package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupBuildsThePartsAndFallsBackWithoutTheHookEngine() {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "start-key");

        assertNotNull(Apptimize.core);
        assertNotNull(Apptimize.testManager);
        assertNotNull(Apptimize.testManager.getExperimentManager());
        assertNotNull(Apptimize.testManager.getSyncClient());
        assertFalse(HookRegistry.isSupported());
        assertFalse(HookRegistry.isLoaded());
        assertTrue(Apptimize.lifecycleTracker instanceof TrackerFactory);
        assertNotNull(Apptimize.experimentApplier);
        assertNotNull(Apptimize.screenTracker);
    }
}
