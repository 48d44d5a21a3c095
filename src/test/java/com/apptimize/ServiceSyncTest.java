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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {
    Application app;
    IBinder binder;

    @Before
    public void start() {
        resetDisabled();
        Apptimize.core = null;
        Apptimize.testManager = null;
        app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "sync-key");
        binder = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent(app, ApptimizeService.class));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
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

    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void boundClientHandshakesIsElectedAndIsDisabledWhenTheHubStops() throws Exception {
        ServiceClient client = (ServiceClient) Apptimize.core.getConfig().getBridge();
        final List<String> heard = new CopyOnWriteArrayList<>();
        client.setCallback(new ServiceCallback() {
            public void onActive() { heard.add("active"); }
            public void onInactive() { heard.add("inactive"); }
        });
        client.requestSync();
        await(() -> !heard.isEmpty());
        assertEquals(List.of("active"), heard);
        assertNotNull(Apptimize.testManager);

        client.sendDisconnect();
        await(() -> Apptimize.testManager == null);
        assertNull(Apptimize.testManager);
        assertTrue(client.shutdown);
        assertTrue(Apptimize.isDisabled());
    }

    @Test
    public void hubElectsOneTokenUntilReleasedAndStopsLateClients() throws Exception {
        final List<String> replies = new CopyOnWriteArrayList<>();
        Messenger probe = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                replies.add(m.what + ":" + m.arg1);
            }
        });
        Messenger hub = new Messenger(binder);
        int[][] sent = {{4, 111}, {4, 222}, {4, 111}, {5, 222}, {4, 222}, {5, 111}, {4, 222}, {6, 0}, {2, 0}};
        for (int[] s : sent) {
            Message m = Message.obtain(null, s[0], s[1], 0);
            m.replyTo = probe;
            hub.send(m);
        }
        await(() -> replies.size() >= 7);
        assertEquals(List.of("3:1", "3:0", "3:1", "3:0", "3:1", "4:0", "5:0"), replies);
    }

    static class Counter implements Syncable {
        BridgeClient client;
        int n;

        void bump(Integer by) {
            n += by;
            client.invoke("bump", checksum(), new Object[] {by});
        }

        public long checksum() { return n; }
        public void flush() { }
        public void clear() { }
        public void close() { }
    }

    @Test
    public void aReplayedCallRunsOnTheTargetWithoutBeingBroadcastAgain() throws Exception {
        final List<Integer> broadcast = new CopyOnWriteArrayList<>();
        ConfigHolder config = new ConfigHolder(Apptimize.core);
        config.hub = new HubBase() {
            public Messenger getMessenger() { return null; }
            public void handleFetch(Message msg) { }
            public void onBundleUpdate(Message msg) { broadcast.add(msg.what); }
            public void notifyChanged(String key, long newHash) { }
        };
        Counter counter = new Counter();
        counter.client = new BridgeCall(counter).register("bump", Counter.class.getDeclaredMethod("bump", Integer.class)).build(config);
        assertSame(counter.client, config.getClient(Counter.class.getName()));

        counter.bump(2);
        assertEquals(Collections.singletonList(3), broadcast);
        assertEquals(5, counter.client.evaluate("bump", new Object[] {3}));
        assertEquals(1, broadcast.size());
        assertEquals(5, counter.client.evaluate("bump", new Object[] {null}));
        counter.bump(1);
        assertEquals(List.of(3, 3), broadcast);
    }
}
