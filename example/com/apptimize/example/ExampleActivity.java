/*
 * Drives the library's public calls in the order an app makes them when its first screen is
 * created: setup, then a test with a baseline and one variation, a read of a dynamic variable and
 * a tracked event, printing a line after each step so the run can be followed.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

// An app-side Activity using the library as an app does: setup, a code-block test, a dynamic variable, an event.
public class ExampleActivity extends Activity {
    static final ApptimizeVar<String> WELCOME = ApptimizeVar.createString("welcomeText", "Hello");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(this, "example-app-key");
        System.out.println("setup done for example-app-key");
        Apptimize.runTest("checkout button", new ApptimizeTest() {
            @Override
            public void baseline() {
                System.out.println("code-block test ran: baseline");
            }

            public void variation1() {
                System.out.println("code-block test ran: variation1");
            }
        });
        System.out.println("dynamic variable welcomeText = " + WELCOME.value());
        // If setup did not create a manager, the event is dropped without any error.
        Apptimize.track("example screen opened");
        System.out.println("tracked event: example screen opened");
    }
}
