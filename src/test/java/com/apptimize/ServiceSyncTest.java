/*
 * Robolectric tests of how Apptimize processes coordinate through ApptimizeService. Each extra
 * AppContext counts as another process because the shadow pid is changed before it is built. Each
 * one's config bridge is a ServiceClient that syncs with the service's hub and reports onActive or
 * onInactive. The tests follow an election and hand-over between two processes, a refused binding,
 * and the hub answering raw Messages directly.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.apptimize.example.ServiceHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {
    Application app;

    @Before
    public void start() {
        // The first test leaves Apptimize disabled, so the flag is cleared before each test as
        // well as after it; core and testManager are nulled so setup builds them anew.
        resetDisabled();
        Apptimize.core = null;
        Apptimize.testManager = null;
        app = RuntimeEnvironment.getApplication();
        ServiceHost.register(app);
        // Pid 100 marks the process set up here; the first test later sends 100 as arg1 to the hub
        // and switches back to it.
        ShadowProcess.setPid(100);
        Apptimize.setup(app, "sync-key");
    }

    @After
    public void resetDisabled() {
        try {
            java.lang.reflect.Field f = Apptimize.class.getDeclaredField("disabled");
            f.setAccessible(true);
            f.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds. Each round idles the main
     * Looper so Handler messages such as hub replies get delivered; the final assert fails the
     * test on timeout.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void setupJoinsTheServiceWhichElectsOneProcessAndCarriesTheKillSwitchToTheOthers() throws Exception {
        ServiceClient client = (ServiceClient) Apptimize.core.getConfig().getBridge();
        await(() -> Apptimize.core.isActive());

        // A new pid makes the next AppContext count as a second process beside the one from start.
        ShadowProcess.setPid(101);
        AppContext other = new AppContext(app, new ApptimizeOptions());
        ServiceClient second = (ServiceClient) other.getConfig().getBridge();
        final List<String> heard = new CopyOnWriteArrayList<>();
        second.setCallback(new ServiceCallback() {
            public void onActive() { heard.add("active"); }
            public void onInactive() { heard.add("inactive"); }
        });
        second.requestSync();
        await(() -> heard.size() == 1);
        assertEquals(List.of("inactive"), heard);
        // After this message carrying the first process's pid reaches its hub, the second
        // process's sync turns it active, and the first, syncing again under pid 100, goes
        // inactive.
        Apptimize.core.getConfig().hub.getMessenger().send(Message.obtain(null, 5, 100, 0));
        second.requestSync();
        await(() -> heard.size() == 2);
        ShadowProcess.setPid(100);
        client.requestSync();
        await(() -> !Apptimize.core.isActive());
        assertEquals(List.of("inactive", "active"), heard);

        // A config listing this app's package name shuts the second client down, disables
        // Apptimize and drops testManager.
        Apptimize.state.applyConfig(new JSONObject().put("", new JSONArray().put(app.getPackageName())));
        await(() -> second.shutdown);
        assertTrue(Apptimize.isDisabled());
        assertNull(Apptimize.testManager);
    }

    // A refused binding drops the message instead of holding the client's queue
    @Test
    public void aClientWhoseBindingIsRefusedGoesOnToItsNextMessage() throws Exception {
        Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        ShadowProcess.setPid(101);
        ServiceClient refused = (ServiceClient) new AppContext(app, new ApptimizeOptions()).getConfig().getBridge();
        refused.requestSync();
        // An empty task finishing within five seconds shows the executor moved past the refused
        // sync; a TimeoutException from get would fail the test.
        java.lang.reflect.Field executor = ServiceClient.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((TaskExecutor) executor.get(refused)).submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void hubElectsOneTokenUntilReleasedAndStopsLateClients() throws Exception {
        // The service is created and bound directly, so the hub is driven without any
        // ServiceClient.
        IBinder binder = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent(app, ApptimizeService.class));
        final List<String> replies = new CopyOnWriteArrayList<>();
        Messenger probe = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                replies.add(m.what + ":" + m.arg1);
            }
        });
        Messenger hub = new Messenger(binder);
        // Each pair is what and arg1. The asserted replies line up this way: the five what-4 sends
        // get what 3 with arg1 1, 0, 1, 0, 1, the two what-5 sends get nothing, and the last two
        // get 4:0 and 5:0. So 222 is refused while 111 holds, its own what 5 changes nothing, and
        // it is granted only after 111 sends what 5.
        int[][] sent = {{4, 111}, {4, 222}, {4, 111}, {5, 222}, {4, 222}, {5, 111}, {4, 222}, {6, 0}, {2, 0}};
        for (int[] s : sent) {
            Message m = Message.obtain(null, s[0], s[1], 0);
            m.replyTo = probe;
            hub.send(m);
        }
        await(() -> replies.size() >= 7);
        assertEquals(List.of("3:1", "3:0", "3:1", "3:0", "3:1", "4:0", "5:0"), replies);
    }
}
