/*
 * Robolectric tests of variables, tracked events, goals and attributes through the Apptimize
 * facade. Events are checked in the SQLite event log that each test's key selects, and they are
 * polled until they appear. stop shuts down the manager and clears the statics, and it is also
 * called mid-test to simulate a restart.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import com.apptimize.example.ServiceHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Apptimize.core = null;
        Apptimize.testManager = null;
        Apptimize.pendingSettings.clear();
        ServiceHost.register(app);
    }

    @After
    public void stop() {
        if (Apptimize.testManager != null) {
            Apptimize.testManager.getExperimentManager().shutdown();
        }
        reset();
    }

    @Test
    public void undefinedVariableGivesItsDefaultBeforeAndAfterSetup() {
        // The default 7 is returned with no manager. After setup the variable is still undefined,
        // so getVariable gives null and value() falls back to 7.
        ApptimizeVar<Integer> var = ApptimizeVar.createInteger("jobs.count", 7);
        assertEquals(Integer.valueOf(7), var.value());
        Apptimize.setup(app, "var-key");
        assertNull(Apptimize.testManager.getExperimentManager().getVariable("jobs.count"));
        assertEquals(Integer.valueOf(7), var.value());
        assertTrue(Apptimize.testManager.getExperimentManager().getVariables(null).isEmpty());
    }

    /**
     * Polls the store named events-plus-key up to 100 times, 50 ms apart (about five seconds),
     * until at least expected events with code 1 are read. Each pass clears and rereads in one
     * transaction, so the result is one snapshot. Fewer may come back, and the caller's size check
     * then fails.
     */
    private List<JSONObject> customEvents(String key, int expected) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        ConfigStore store = new ConfigStore(app, "events-" + key);
        for (int i = 0; i < 100 && found.size() < expected; i++) {
            Thread.sleep(50);
            ReadTransaction txn = store.beginRead();
            try {
                found.clear();
                for (JSONObject e : txn.getAll()) {
                    if (e.getInt("code") == 1) {
                        found.add(e);
                    }
                }
            } finally {
                // end runs in finally so a failed read still closes the transaction before the
                // next poll.
                txn.end();
            }
        }
        store.close();
        return found;
    }

    @Test
    public void countsValuesAndNamedEventsLandInTheLogInOrder() throws Exception {
        Apptimize.setup(app, "ev-key");
        // A bare name gives empty params, and a number gives one param under a key the test
        // doesn't fix. A map's entries are copied into params.
        Apptimize.track("opened");
        Apptimize.track("spent", 2.5);
        Apptimize.track("bought", Collections.<String, Object>singletonMap("item", "hat"));
        List<JSONObject> events = customEvents("ev-key", 3);
        assertEquals(3, events.size());
        long last = 0;
        String[] names = {"opened", "spent", "bought"};
        for (int i = 0; i < 3; i++) {
            JSONObject e = events.get(i);
            assertEquals(names[i], e.getString("name"));
            assertEquals("CUSTOM", e.getString("eventType"));
            // Sequence numbers rise strictly in log order, starting above zero.
            assertTrue(e.getLong(EventRecord.SEQUENCE) > last);
            last = e.getLong(EventRecord.SEQUENCE);
        }
        assertEquals(0, events.get(0).getJSONObject("params").length());
        JSONObject value = events.get(1).getJSONObject("params");
        assertEquals(2.5, value.getDouble(value.keys().next()), 0);
        assertEquals("hat", events.get(2).getJSONObject("params").getString("item"));
    }

    @Test
    public void sequenceNumbersGoOnAfterARestart() throws Exception {
        Apptimize.setup(app, "seq-key");
        Apptimize.track("first");
        // Wait for the first event to be stored before the restart.
        assertEquals(1, customEvents("seq-key", 1).size());
        // stop shuts the manager down and clears the statics; setup with the same key reopens the
        // same store.
        stop();
        Apptimize.setup(app, "seq-key");
        Apptimize.track("second");
        List<JSONObject> events = customEvents("seq-key", 2);
        assertEquals("second", events.get(1).getString("name"));
        // The new number is higher than the one stored before the restart, so the counter carries
        // over.
        assertTrue(events.get(1).getLong(EventRecord.SEQUENCE) > events.get(0).getLong(EventRecord.SEQUENCE));
    }

    @Test
    public void goalsSumCountsAndKeepTheLastValuePerEnrolment() throws Exception {
        Apptimize.setup(app, "goal-key");
        // participate(5L) enrols in allocation 5, so the events below are counted against it.
        Apptimize.testManager.getExperimentManager().participate(5L);
        Apptimize.track("tap");
        Apptimize.track("tap");
        Apptimize.track("score", 1.0);
        Apptimize.track("score", 3.0);
        JSONObject change = Apptimize.testManager.getExperimentManager().metrics.getChanges().getAllocationDiffs().get(5L).toJson();
        // Two value-less taps sum to 2.0; for score the later 3.0 replaces 1.0 rather than summing
        // to 4.0.
        assertEquals(2.0, change.getJSONObject("sums").getDouble("tap"), 0);
        assertEquals(3.0, change.getJSONObject("values").getDouble("score"), 0);
    }

    @Test
    public void attributesAreSetPerScopeClearedAndReadBack() {
        // Set before setup, this attribute is applied once setup runs.
        Apptimize.setUserAttribute("early", "yes");
        Apptimize.setup(app, "attr-key");
        ApptimizeManager m = Apptimize.testManager;
        Apptimize.setUserAttribute("age", 30);
        // A DEVICE attribute stays out of the USER map.
        m.setScopedAttribute(AttributeScope.DEVICE, "model", "px");
        Map<String, Object> user = m.getAttributesOfScope(AttributeScope.USER);
        assertEquals("yes", user.get("early"));
        assertEquals(30, user.get("age"));
        assertFalse(user.containsKey("model"));
        assertEquals(Collections.<String, Object>singletonMap("model", "px"), m.getAttributesOfScope(AttributeScope.DEVICE));
        // A null value removes the key instead of storing null.
        Apptimize.setUserAttribute("age", null);
        assertFalse(m.getAttributesOfScope(AttributeScope.USER).containsKey("age"));
        m.clearScopedAttributes(AttributeScope.DEVICE);
        assertTrue(m.getAttributesOfScope(AttributeScope.DEVICE).isEmpty());
        assertEquals("yes", m.getAttributesOfScope(AttributeScope.USER).get("early"));
    }

    @Test
    public void mergeReportsOnlyRealChanges() {
        // mergeValues returns true only when the stored values change. 1 then 1.0 counts as no
        // change, scopes are separate, and a null removes the key once.
        PropertyMap map = new PropertyMap();
        Map<String, Object> one = new HashMap<>();
        one.put("n", 1);
        assertTrue(map.mergeValues(AttributeScope.USER, one));
        one.put("n", 1.0);
        assertFalse(map.mergeValues(AttributeScope.USER, one));
        assertTrue(map.mergeValues(AttributeScope.DEVICE, one));
        one.put("n", null);
        assertTrue(map.mergeValues(AttributeScope.USER, one));
        assertFalse(map.mergeValues(AttributeScope.USER, one));
        // DEVICE kept the 1.0 it was given.
        assertEquals(1.0, map.getUnqualifiedValues(AttributeScope.DEVICE).get("n"));
    }
}
