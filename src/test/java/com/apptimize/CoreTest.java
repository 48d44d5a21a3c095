/*
 * Robolectric tests of the static Apptimize facade: option parsing and interval floors, runTest's
 * choice among a Probe's methods, forced variants, user ids and settings set before setup, the
 * preference store, and the disabled state. The facade keeps its state in static fields, so reset
 * runs before and after every test. It shuts down any manager and clears those fields, including
 * the private disabled flag through reflection.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.apptimize.example.ServiceHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Subject for runTest: each variation method name selects one method, and ran records, in
     * order, which ones actually ran.
     */
    public static class Probe extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();
        public void baseline() { ran.add("baseline"); }
        public void variation1() { ran.add("variation1"); }
        /**
         * Throws an unchecked exception, which runTest hands back to its caller unwrapped.
         */
        public void variationBoom() { throw new IllegalStateException("boom"); }
        /**
         * Declares a checked exception; even when forced, runTest runs baseline instead of this
         * method.
         */
        public void variationChecked() throws Exception { ran.add("checked"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first key the known-option set yields; props stores under it, and both interval getters
     * read it.
     */
    private static final String KEY = ApptimizeManager.KNOWN_OPTION_KEYS.iterator().next();

    @Before
    @After
    public void reset() throws Exception {
        if (Apptimize.testManager != null) {
            Apptimize.testManager.getExperimentManager().shutdown();
        }
        Apptimize.core = null;
        Apptimize.state = null;
        Apptimize.testManager = null;
        Apptimize.usingForcedVariants = false;
        Apptimize.forcedVariants.clear();
        Apptimize.pendingSettings.clear();
        Field f = Apptimize.class.getDeclaredField("disabled");
        f.setAccessible(true);
        f.setBoolean(null, false);
        ServiceHost.register(app);
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs testName against a fresh Probe and returns the names it recorded; an exception from the
     * chosen method reaches the caller.
     */
    private static List<String> run(String testName) {
        Probe p = new Probe();
        Apptimize.runTest(testName, p);
        return p.ran;
    }

    /**
     * Properties holding value under KEY, or empty when value is null so the option is absent.
     */
    private static Properties props(String value) {
        Properties p = new Properties();
        if (value != null) {
            p.setProperty(KEY, value);
        }
        return p;
    }

    // Options
    @Test
    public void aSetupRefusedForABadIntervalKeepsNothingAndACorrectedOneStarts() {
        // "abc" is not a number, so setup refuses and leaves core and testManager null. The second
        // call shows the refusal leaves nothing behind that blocks a later setup.
        Apptimize.setup(app, "opt-key", new ApptimizeOptions().setProperty(KEY, "abc"));
        assertNull(Apptimize.core);
        assertNull(Apptimize.testManager);
        Apptimize.setup(app, "opt-key", new ApptimizeOptions().setProperty(KEY, "5000"));
        assertNotNull(Apptimize.testManager);
    }

    @Test
    public void validateTrimsKnownOptionsAndRejectsUnknownOnes() throws Exception {
        // validateProperties trims in place: " 5000 " is stored back as "5000".
        Properties known = props(" 5000 ");
        ApptimizeManager.validateProperties(known);
        assertEquals("5000", known.getProperty(KEY));
        Properties unknown = props(null);
        // A key outside the known set makes validation throw ApptimizeException.
        unknown.setProperty(KEY + "unknown-option", "1");
        assertThrows(ApptimizeException.class, () -> ApptimizeManager.validateProperties(unknown));
    }

    @Test
    public void intervalsAreRaisedToTheMinimumAndBadNumbersRejected() throws Exception {
        assertNull(ApptimizeManager.getIntervalOption(props(null)));
        assertNull(ApptimizeManager.getAlternateIntervalOption(props(null)));
        // The floor is 3000 and inclusive: 1000 and 2999 become 3000, 3000 stays, and 5000 passes
        // unchanged.
        assertEquals(Long.valueOf(3000), ApptimizeManager.getIntervalOption(props("1000")));
        assertEquals(Long.valueOf(3000), ApptimizeManager.getAlternateIntervalOption(props("2999")));
        assertEquals(Long.valueOf(3000), ApptimizeManager.getIntervalOption(props("3000")));
        assertEquals(Long.valueOf(5000), ApptimizeManager.getAlternateIntervalOption(props("5000")));
        // A unit suffix such as "12s" is not parsed; it is rejected like any non-number.
        assertThrows(ApptimizeException.class, () -> ApptimizeManager.getIntervalOption(props("12s")));
        assertThrows(ApptimizeException.class, () -> ApptimizeManager.getAlternateIntervalOption(props("x")));
    }

    // Code-block test
    @Test
    public void runTestRunsTheBaselineWithoutAnExperiment() {
        Apptimize.setup(app, "code-key");
        assertNotNull(Apptimize.testManager);
        assertEquals(Arrays.asList("baseline"), run("code-test"));
    }

    @Test
    public void aForcedVariantRunsItsMethodAndAThrowIsHandedBack() {
        Apptimize.setup(app, "code-key");
        Apptimize.forceVariant("code-test", "variation1");
        // The forced name selects the method: only variation1 runs, not baseline as well.
        assertEquals(Arrays.asList("variation1"), run("code-test"));
        Apptimize.forceVariant("code-test", "variationBoom");
        // The thrown IllegalStateException keeps its message, so it is the Probe's own exception,
        // not a wrapper.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> run("code-test"));
        assertEquals("boom", e.getMessage());
    }

    @Test
    public void aMissingOrUnusableVariantMethodFallsBackToTheBaseline() {
        Apptimize.setup(app, "code-key");
        // variationMissing has no method and variationChecked declares a checked exception. Both
        // tests fall back to baseline, as does a test never forced.
        Apptimize.forceVariant("missing", "variationMissing");
        Apptimize.forceVariant("checked", "variationChecked");
        assertEquals(Arrays.asList("baseline"), run("missing"));
        assertEquals(Arrays.asList("baseline"), run("checked"));
        assertEquals(Arrays.asList("baseline"), run("not-forced"));
    }

    // User id
    @Test
    public void setUserIdAfterSetupStoresItInTheUserScope() {
        Apptimize.setup(app, "user-key");
        Apptimize.setUserId("user-1");
        // Set after setup, the id goes straight to the manager's user-scope attributes and nothing
        // is left pending.
        assertEquals("user-1", Apptimize.testManager.getAttributesOfScope(AttributeScope.USER).get(SettingKeys.ID));
        assertTrue(Apptimize.pendingSettings.isEmpty());
    }

    // The facade hands what the app set before setup to the parts; a config update past the bridge's stop tells the listeners
    @Test
    public void whatTheAppSetsBeforeSetupIsHandedOn() throws Exception {
        // heard records each callback in the order it arrives, so the asserts below count
        // notifications.
        List<String> heard = new ArrayList<String>();
        Apptimize.OnExperimentRunListener runListener = (test, variant, isNew) -> heard.add("run");
        Apptimize.setOnExperimentRunListener(runListener);
        Apptimize.addOnExperimentsProcessedListener(() -> heard.add("processed"));
        // Called before setup, these are held in pendingSettings, and setup drains them into the
        // manager's parts.
        Apptimize.setUserId("user-0");
        Apptimize.setup(app, "user-key");
        ExperimentManager manager = Apptimize.testManager.getExperimentManager();
        assertTrue(Apptimize.pendingSettings.isEmpty());
        // The listener reaches the manager as the same instance, read from its private field.
        assertSame(runListener, field(manager, "runListener"));
        // The user id set before setup arrives in three places: the coordinator, the sync client
        // and the user-scope attributes.
        assertEquals("user-0", field(field(manager, "coordinator"), "userId"));
        assertEquals("user-0", Apptimize.testManager.getSyncClient().userId);
        assertEquals("user-0", Apptimize.testManager.getAttributesOfScope(AttributeScope.USER).get(SettingKeys.ID));
        assertEquals(Arrays.asList("processed"), heard);

        // Here applyConfig stops with a NullPointerException, so the notify task is then run by
        // hand on the coordinator and the current changes.
        assertThrows(NullPointerException.class, () -> manager.applyConfig(SyncTest.config(1), "urls", "t1"));
        SnapshotPipeline pipeline = (SnapshotPipeline) field(manager, "coordinator");
        new UpdateNotifyTask(pipeline, manager.metrics.getChanges()).run();
        assertEquals(Arrays.asList("processed", "processed"), heard);
        // An attribute change over the stored session stops at the bridge too; below it, its pass and its callback tell once
        assertThrows(NullPointerException.class, () -> manager.setAttribute("plan", "gold"));
        new UpdateNotifyTask(pipeline, manager.metrics.getChanges()).run();
        new StateResolvedCallback(manager, false, manager.metrics.getChanges(), new AttributeChangeCallback(manager)).run();
        assertEquals(Arrays.asList("processed", "processed", "processed"), heard);
    }

    // Preferences and device state
    @Test
    public void preferencesWrittenAreReadBackAndCleared() throws Exception {
        Apptimize.setup(app, "pref-key");
        PreferenceStore prefs = PreferenceStore.getInstance();
        assertEquals("d", prefs.getString(app, "s", "d"));
        assertEquals(7L, prefs.getLong(app, "l", 7L));
        assertTrue(prefs.getBoolean(app, "b", true));
        prefs.setString(app, "s", "v");
        prefs.setLong(app, "l", 42L);
        prefs.setBoolean(app, "b", false);
        assertEquals("v", prefs.getString(app, "s", "d"));
        assertEquals(42L, prefs.getLong(app, "l", 7L));
        assertFalse(prefs.getBoolean(app, "b", true));
        // clear drops the written keys, so the defaults come back.
        prefs.clear(app);
        assertEquals("d", prefs.getString(app, "s", "d"));
        assertEquals(7L, prefs.getLong(app, "l", 7L));
        // A storage guard that can't be held gives the defaults back
        Field writer = PreferenceStore.class.getDeclaredField("guard");
        writer.setAccessible(true);
        Object kept = writer.get(prefs);
        // A guard whose acquire always throws IOException; the getters below still return defaults
        // rather than propagating it.
        writer.set(prefs, new StorageGuard() {
            public void acquire() throws java.io.IOException { throw new java.io.IOException("locked"); }
            public void release() { }
        });
        try {
            assertEquals("d", prefs.getString(app, "s", "d"));
            assertEquals(7L, prefs.getLong(app, "l", 7L));
        } finally {
            // The original guard goes back in finally, so a failed assertion does not leave the
            // throwing guard in the instance getInstance returns.
            writer.set(prefs, kept);
        }
    }

    @Test
    public void aFlagFileMakesTheNextStartDisabledAndIsRemembered() {
        Apptimize.setup(app, "state-key");
        assertNotNull(Apptimize.testManager);
        assertTrue(Apptimize.state.isEnabled());
        assertTrue(Apptimize.state.isStarted());
        // Drops core and the manager without clearing state or the disabled flag, so the next
        // setup runs as a second start in the same process.
        Apptimize.core = null;
        Apptimize.testManager.getExperimentManager().shutdown();
        Apptimize.testManager = null;
        // This second setup comes up disabled: no manager is built and the state store reports not
        // enabled.
        Apptimize.setup(app, "state-key");
        assertNull(Apptimize.testManager);
        assertTrue(Apptimize.isDisabled());
        assertFalse(Apptimize.state.isEnabled());
        // Afterwards no file named after the package is left in the cache directory, while a fresh
        // DeviceStateStore still reports itself initialized.
        assertFalse(new File(app.getCacheDir(), app.getPackageName()).exists());
        assertTrue(new DeviceStateStore(app, false).isInitialized());
    }

    @Test
    public void anActiveStateStoreSilencesForcingUserIdAndVariants() {
        Apptimize.setup(app, "state-key");
        Apptimize.forceVariant("code-test", "variation1");
        // setEnabled(true) on the state store leaves the facade disabled and isEnabled() false;
        // setEnabled(false) below reverses both.
        Apptimize.state.setEnabled(true);
        assertTrue(Apptimize.isDisabled());
        assertFalse(Apptimize.state.isEnabled());
        // While disabled, the variant forced earlier is ignored and baseline runs.
        assertEquals(Arrays.asList("baseline"), run("code-test"));
        Apptimize.forceVariant("other", "variation1");
        Apptimize.setUserId("user-2");
        // Forcing and setUserId while disabled are dropped, not queued for later.
        assertNull(Apptimize.forcedVariants.get("other"));
        assertNull(Apptimize.testManager.getAttributesOfScope(AttributeScope.USER).get(SettingKeys.ID));
        Apptimize.state.setEnabled(false);
        assertFalse(Apptimize.isDisabled());
        assertTrue(Apptimize.state.isEnabled());
        assertEquals(Arrays.asList("variation1"), run("code-test"));
    }

    @Test
    public void disableShutsTheManagerDown() {
        Apptimize.setup(app, "state-key");
        ExperimentManager manager = Apptimize.testManager.getExperimentManager();
        Apptimize.disable();
        assertTrue(Apptimize.isDisabled());
        assertNull(Apptimize.testManager);
        // disable closes the manager it held, clears testManager and leaves no test info.
        assertTrue(manager.closed);
        assertTrue(Apptimize.getTestInfo().isEmpty());
    }

    // QA forcing
    @Test
    public void aVariantForcedWithoutAManagerRunsTheBaselineAndAfterSetupTheVariant() {
        Apptimize.forceVariant("qa-test", "variation1");
        // Forcing before setup turns on forced-variant mode, but with no manager runTest still
        // runs baseline.
        assertTrue(Apptimize.usingForcedVariants);
        assertEquals(Arrays.asList("baseline"), run("qa-test"));
        Apptimize.setup(app, "qa-key");
        assertEquals(Arrays.asList("variation1"), run("qa-test"));
        Apptimize.disable();
        assertEquals(Arrays.asList("baseline"), run("qa-test"));
    }
}
