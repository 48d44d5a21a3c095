package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.ConfigServer;
import com.apptimize.stubs.PreviewPeer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private ConfigServer server;
    private PreviewPeer peer;

    @Before
    public void reset() throws Exception {
        Apptimize.core = null;
        Apptimize.state = null;
        Apptimize.testManager = null;
        Apptimize.pendingSettings.clear();
        java.lang.reflect.Field disabled = Apptimize.class.getDeclaredField("disabled");
        disabled.setAccessible(true);
        disabled.set(null, false);
        server = new ConfigServer(0, null, null);
        server.start();
        peer = new PreviewPeer(0, null);
        peer.start();
    }

    @After
    public void stop() throws Exception {
        if (Apptimize.testManager != null) {
            Apptimize.testManager.getSyncClient().shutdown();
            Apptimize.testManager.getExperimentManager().shutdown();
        }
        Apptimize.core = null;
        Apptimize.testManager = null;
        server.stop();
        peer.stop();
    }

    // ExperimentConfig.fromJson can't yield a config (all its keys are hidden ""), so the parsed shape is built directly
    static ExperimentConfig config(int rank) throws Exception {
        Constructor<ExperimentConfig> make = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class, int.class,
                List.class, List.class, FilterSet.class, ActionSet.class, List.class, List.class, List.class, List.class);
        make.setAccessible(true);
        List none = Collections.emptyList();
        return make.newInstance(4, "c" + rank, rank, none, Arrays.asList("k"), new FilterSet("", none), new ActionSet("", none),
                none, none, none, none);
    }

    static ExperimentManager start(String url) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "sync-key", new ApptimizeOptions().setServerOverride(url));
        return Apptimize.testManager.getExperimentManager();
    }

    // The live channel dials the override's own port and holds the HTTP stand-in's only thread, so it is shut for the HTTP jobs
    static ExperimentManager startHttp(String url) {
        ExperimentManager manager = start(url);
        Apptimize.testManager.getSyncClient().shutdown();
        return manager;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("name"));
        }
        return names;
    }

    @Test
    public void serverConfigIsAppliedAndAnUnchangedOneIsNotReapplied() throws Exception {
        ExperimentManager manager = startHttp(server.getUrl());
        AtomicInteger updates = new AtomicInteger();
        manager.addStateListener(new StateListener() {
            public void onUpdate(ChangeSet changes) { updates.incrementAndGet(); }
            public void onReset() { }
        });
        ExperimentConfig first = config(2);
        manager.recordEvent(first, "urls", "t1");
        await(() -> updates.get() == 1);
        assertSame(first, manager.getCurrentSession().getConfig());
        assertEquals("t1", manager.getCurrentSession().getNewEtag());

        manager.recordEvent(config(2), "urls", "t2");
        Thread.sleep(300);
        assertEquals(1, updates.get());
        assertEquals("t2", manager.getCurrentSession().getNewEtag());

        ExperimentConfig newer = config(3);
        manager.recordEvent(newer, "urls", "t3");
        await(() -> updates.get() == 2);
        manager.recordEvent(config(1), "other-urls", "t4");
        Thread.sleep(300);
        assertEquals(2, updates.get());
        assertSame(newer, manager.getCurrentSession().getConfig());

        ExperimentSnapshot current = manager.getCurrentSession();
        Scheduler scheduler = new Scheduler(null, manager, Apptimize.core);
        scheduler.handleResponse(new JSONObject(), null, "urls");
        AtomicBoolean answered = new AtomicBoolean();
        new JsonResponseCallback(scheduler, answered, "urls").onFinish();
        assertTrue(answered.get());
        assertSame(current, manager.getCurrentSession());
        assertEquals(2, updates.get());
    }

    @Test
    public void offlineClientReportsFailureWithoutARequest() {
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> calls = new ArrayList<>();
        new ApiClient(new ApptimizeOptions(), new java.util.Random(), new AppSettings("1"), "sync-key", null,
                new NetworkConnectivity(RuntimeEnvironment.getApplication())).fetchData(server.getUrl(), null,
                new ConnectionCallback<JSONObject>() {
                    public void onResponse(JSONObject data, java.net.HttpURLConnection connection) { calls.add("response"); }
                    public void onStart() { calls.add("start"); }
                    public void onFailure() { calls.add("failure"); }
                    public void onFinish() { calls.add("finish"); }
                });
        assertEquals(Collections.singletonList("failure"), calls);
    }

    @Test
    public void storedEventsReachTheServerAndLeaveTheLog() throws Exception {
        ExperimentManager manager = startHttp(server.getUrl());
        Apptimize.track("one");
        Apptimize.track("two");
        await(() -> names(manager.eventQueue.loadStoredEvents()).containsAll(Arrays.asList("one", "two")));
        manager.syncWithServer();
        assertTrue(server.getReceived().isEmpty());

        manager.recordEvent(config(1), "urls", "t1");
        List<String> received = server.awaitReceived(1, 5000);
        assertFalse(received.isEmpty());
        JSONObject upload = new JSONObject(received.get(0));
        JSONArray events = upload.getJSONArray("events");
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            sent.add(events.getJSONObject(i).optString("name"));
        }
        assertTrue(sent.containsAll(Arrays.asList("one", "two")));
        await(() -> !names(manager.eventQueue.loadStoredEvents()).contains("one")
                && !names(manager.eventQueue.loadStoredEvents()).contains("two"));
    }

    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        ExperimentManager manager = startHttp("http://127.0.0.1:" + closed.getLocalPort() + "/");
        Apptimize.track("kept");
        await(() -> names(manager.eventQueue.loadStoredEvents()).contains("kept"));
        manager.recordEvent(config(1), "urls", "t1");
        await(() -> manager.getCurrentSession() != null);
        manager.syncWithServer();
        assertTrue(names(manager.eventQueue.loadStoredEvents()).contains("kept"));
    }

    @Test
    public void livePreviewConnectsHandshakesAndCloses() throws Exception {
        start("http://127.0.0.1:" + peer.getPort() + "/");
        SyncClient client = Apptimize.testManager.getSyncClient();
        List<String> received = peer.awaitReceived(1, 5000);
        assertFalse(received.isEmpty());
        JSONObject hello = new JSONObject(received.get(0));
        assertEquals("sync-key", hello.getString("apiKey"));
        assertEquals(client.deviceId, hello.getString("deviceId"));
        assertTrue(client.isTransportActive());
        peer.stop();
        await(() -> !client.isTransportActive());
    }

    @Test
    public void previewConfigReplacesTheServerOneUntilLeft() throws Exception {
        ExperimentManager manager = startHttp(server.getUrl());
        ExperimentConfig base = config(1);
        manager.recordEvent(base, "urls", "t1");
        await(() -> manager.getCurrentSession() != null);
        ExperimentConfig preview = config(5);
        manager.recordDefaultEvent(preview);
        await(() -> manager.getCurrentSession() != null && manager.getCurrentSession().getConfig() == preview);
        ExperimentConfig fetched = config(7);
        manager.recordEvent(fetched, "urls", "t2");
        Thread.sleep(300);
        assertSame(preview, manager.getCurrentSession().getConfig());
        manager.fetchExperiments();
        await(() -> manager.getCurrentSession().getConfig() == fetched);
    }

    @Test
    public void queueKeepsTheNewestAndEmptiesWhenTaken() {
        Queue<Integer> queue = new Queue<>(2);
        queue.add(1);
        queue.add(2);
        queue.add(3);
        assertEquals(Arrays.asList(2, 3), queue.items());
        assertFalse(queue.items().iterator().hasNext());
    }
}
