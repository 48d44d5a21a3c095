/*
 * Robolectric tests of ExperimentManager's config handling, event upload and live preview against
 * loopback servers. Each test starts from cleared Apptimize statics and a fresh ConfigServer and
 * PreviewPeer. start runs setup with a server URL as override, and startHttp also shuts the sync
 * client. Configs are built reflectively by config(rank). Many apply calls are expected to throw
 * NullPointerException, so the tests check the session state left behind. The live preview test
 * holds the manager's monitor to order the client's two paths.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.ConfigServer;
import com.apptimize.example.ServiceHost;
import com.apptimize.stubs.PreviewPeer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private ConfigServer server;
    private PreviewPeer peer;

    /**
     * Port 0 lets the system pick a free port for each server, read back through getUrl or
     * getPort.
     */
    @Before
    public void reset() throws Exception {
        Apptimize.core = null;
        Apptimize.state = null;
        Apptimize.testManager = null;
        Apptimize.pendingSettings.clear();
        java.lang.reflect.Field disabled = Apptimize.class.getDeclaredField("disabled");
        disabled.setAccessible(true);
        disabled.set(null, false);
        ServiceHost.register(RuntimeEnvironment.getApplication());
        server = new ConfigServer(0, null, null);
        server.start();
        peer = new PreviewPeer(0, null);
        peer.start();
    }

    /**
     * Shutting the sync client and experiment manager keeps their threads from running into the
     * next test; the servers stop after them.
     */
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
    static ExperimentConfig config(int rank, ExperimentItem... experiments) throws Exception {
        Constructor<ExperimentConfig> make = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class, int.class,
                List.class, List.class, FilterSet.class, ActionSet.class, List.class, List.class, List.class, List.class);
        make.setAccessible(true);
        List none = Collections.emptyList();
        // rank fills the third parameter and also names the config "c" + rank, so two config(2)
        // calls give configs with the same name and rank.
        return make.newInstance(4, "c" + rank, rank, none, Arrays.asList("k"), new FilterSet("", none), new ActionSet("", none),
                none, none, Arrays.asList(experiments), none);
    }

    static ExperimentManager start(String url) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "sync-key", new ApptimizeOptions().setServerOverride(url));
        return Apptimize.testManager.getExperimentManager();
    }

    // The live channel dials the override's own port and holds the HTTP stand-in's only thread, so it is shut for the HTTP tests
    static ExperimentManager startHttp(String url) {
        ExperimentManager manager = start(url);
        Apptimize.testManager.getSyncClient().shutdown();
        return manager;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 sleeps of 50 ms, about five seconds, with no Looper idling, so it suits only
        // conditions moved by background threads.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            // An event with no name adds optString's default rather than throwing.
            names.add(event.optString("name"));
        }
        return names;
    }

    // The bridge's method names are hidden, so an apply stops at its first bridge.invoke (setState); the session is kept
    @Test
    public void serverConfigApplyStopsAtTheBridgeAndAnUnchangedOneIsNotReapplied() throws Exception {
        ExperimentManager manager = startHttp(server.getUrl());
        ExperimentConfig first = config(2);
        assertThrows(NullPointerException.class, () -> manager.applyConfig(first, "urls", "t1"));
        // The throw comes after the session is set, so first and its etag t1 are already current.
        assertSame(first, manager.getCurrentSession().getConfig());
        assertEquals("t1", manager.getCurrentSession().getNewEtag());

        // A second config of the same rank returns without throwing, yet the session still takes
        // the new etag t2.
        manager.applyConfig(config(2), "urls", "t2");
        assertEquals("t2", manager.getCurrentSession().getNewEtag());

        ExperimentConfig newer = config(3);
        assertThrows(NullPointerException.class, () -> manager.applyConfig(newer, "urls", "t3"));
        // This lower-ranked config under a different urls string returns normally and leaves newer
        // current.
        manager.applyConfig(config(1), "other-urls", "t4");
        assertSame(newer, manager.getCurrentSession().getConfig());
        // An experiment read from JSON holds no info record and still goes on to the bridge
        ExperimentConfig tested = config(4, ExperimentItem.fromJson(new JSONObject(), Apptimize.core));
        NullPointerException stop = assertThrows(NullPointerException.class, () -> manager.applyConfig(tested, "urls", "t5"));
        // The top stack frame shows the throw came from setState.
        assertEquals("setState", stop.getStackTrace()[0].getMethodName());
        assertSame(tested, manager.getCurrentSession().getConfig());

        ExperimentSnapshot current = manager.getCurrentSession();
        // An empty response with no connection, then onNotModified, leave the current session the
        // same object; onNotModified still marks answered true.
        ConfigFetchTask fetchTask = new ConfigFetchTask(null, manager, Apptimize.core);
        fetchTask.handleResponse(new JSONObject(), null, "urls");
        AtomicBoolean answered = new AtomicBoolean();
        new JsonResponseCallback(fetchTask, answered, "urls").onNotModified();
        assertTrue(answered.get());
        assertSame(current, manager.getCurrentSession());
    }

    @Test
    public void offlineClientReportsFailureWithoutARequest() {
        // With no active network info, NetworkConnectivity reports offline, so fetchData calls
        // back without contacting the server.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> calls = new ArrayList<>();
        new ApiClient(new ApptimizeOptions(), new java.util.Random(), new AppSettings("1"), "sync-key", null,
                new NetworkConnectivity(RuntimeEnvironment.getApplication())).fetchData(server.getUrl(), null,
                new ConnectionCallback<JSONObject>() {
                    public void onResponse(JSONObject data, java.net.HttpURLConnection connection) { calls.add("response"); }
                    public void onError() { calls.add("start"); }
                    public void onOffline() { calls.add("failure"); }
                    public void onNotModified() { calls.add("finish"); }
                });
        // Only onOffline ran, which records the string failure.
        assertEquals(Collections.singletonList("failure"), calls);
        // Starting at true shows that the offline path through JsonResponseCallback sets answered
        // to false.
        AtomicBoolean answered = new AtomicBoolean(true);
        new ApiClient(new ApptimizeOptions(), new java.util.Random(), new AppSettings("1"), "sync-key", null,
                new NetworkConnectivity(RuntimeEnvironment.getApplication())).fetchData(server.getUrl(), null,
                new JsonResponseCallback(new ConfigFetchTask(null, null, null), answered, "urls"));
        assertFalse(answered.get());
    }

    // The upload is handed to ApiClient, which stops at its hidden method name; what follows a response is reached below it
    @Test
    public void uploadStopsInTheClientAndAResponseEmptiesTheLog() throws Exception {
        ExperimentManager manager = startHttp(server.getUrl());
        Apptimize.track("one");
        // track stores the event asynchronously, so the test waits until the log holds it.
        await(() -> names(manager.eventQueue.loadStoredEvents()).contains("one"));
        assertThrows(NullPointerException.class, () -> manager.applyConfig(config(1), "urls", "t1"));
        manager.syncWithServer();
        // The sync sent nothing to the server, and the event stays in the log.
        assertTrue(server.getReceived().isEmpty());
        List<JSONObject> stored = manager.eventQueue.loadStoredEvents();
        assertTrue(names(stored).contains("one"));

        java.net.HttpURLConnection response = (java.net.HttpURLConnection) new java.net.URL(server.getUrl()).openConnection();
        // Handed this connection as a response, handleUploadResponse removes the uploaded events
        // from the stored log.
        manager.eventQueue.handleUploadResponse(stored, response);
        assertFalse(names(manager.eventQueue.loadStoredEvents()).contains("one"));
    }

    // The peer's first message has the empty type, takes the first branch and stops at the bridge in revert. While that
    // waits for the manager, an editor change handed to setup's listener is loaded into the shown Activity and its screenshot sent
    @Test
    public void livePreviewConnectsHandshakesAndStopsAtThePeersFirstMessage() throws Exception {
        // The peer's ServerSocket listens from its constructor, so the client can connect and its
        // transport turn active before late.start() begins accepting.
        PreviewPeer late = new PreviewPeer(0, null);
        ExperimentManager manager = start("http://127.0.0.1:" + late.getPort() + "/");
        SyncClient client = Apptimize.testManager.getSyncClient();
        await(client::isTransportActive);
        // Sets up a shown Activity and idles the main Looper so the screen tracker has a node set,
        // saved in before to prove it is replaced.
        Robolectric.buildActivity(ScreenTest.Screen.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NodeSet before = Apptimize.screenTracker.nodeSet;
        List<String> received;
        // While this monitor is held, the handling of the peer's first message waits. The change
        // is loaded and both lines are awaited first; late.start() sits inside so accepting only
        // begins here.
        synchronized (manager) {
            late.start();
            // the change's records stand under the hidden (empty) key
            client.messageHandler.handleChange(new JSONObject().put("", new JSONArray()));
            client.messageHandler.onChanged();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(before, Apptimize.screenTracker.nodeSet);
            // Waits up to ten seconds for the hello and the screenshot message.
            received = late.awaitReceived(2, 10000);
        }
        JSONObject hello = new JSONObject(received.get(0));
        assertEquals("sync-key", hello.getString("apiKey"));
        assertEquals(client.deviceId, hello.getString("deviceId"));
        JSONObject wrapped = new JSONObject(received.get(1));
        // The screenshot message holds its payload under a single key, taken as the first.
        JSONObject shot = wrapped.getJSONObject(wrapped.keys().next());
        assertEquals(1, shot.getJSONArray("viewHierarchy").length());
        // Base64-encoded PNG data begins with iVBOR.
        assertTrue(shot.getString("screenshot").startsWith("iVBOR"));
        // Once the monitor is released, the first message's handling goes on and the transport
        // closes.
        await(() -> !client.isTransportActive());
        late.stop();
    }

    @Test
    public void previewConfigHoldsOffFetchedOnesUntilLeft() throws Exception {
        ExperimentManager manager = startHttp(server.getUrl());
        ExperimentConfig preview = config(5);
        assertThrows(NullPointerException.class, () -> manager.commitConfig(preview));
        // Polled because the preview may become current off the test thread.
        await(() -> manager.getCurrentSession() != null && manager.getCurrentSession().getConfig() == preview);
        ExperimentConfig fetched = config(7);
        manager.applyConfig(fetched, "urls", "t2");
        // A fetched config applied during preview is held back: the preview stays current.
        assertSame(preview, manager.getCurrentSession().getConfig());
        assertThrows(NullPointerException.class, manager::revertConfig);
        // revertConfig throws, but the held-back fetched config has already become current.
        assertSame(fetched, manager.getCurrentSession().getConfig());
    }
}
