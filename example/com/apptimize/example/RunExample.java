package com.apptimize.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs ExampleActivity under Robolectric, the Android host here: mvn -B test -Dtest=RunExample
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() {
        ServiceHost.register(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
