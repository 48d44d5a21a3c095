/*
 * Robolectric tests of screen tracking on a real activity: lifecycle callbacks, view trackers over
 * the whole tree, describeActivity's rules for embedded activities and threads, and visual changes
 * applied through ApplyConfigTask and held by setter hooks. Each test relies on the manager and
 * static trackers from the setup in start. It idles the main looper so posted tracking and apply
 * work has run before asserting.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apptimize.example.ServiceHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * A vertical root with a text, a row of two buttons (the field holds the first), a three-item
     * list and a scroll view around another text. Trackers thus meet nested groups, an adapter
     * view and a scroll container.
     */
    public static class Screen extends Activity {
        LinearLayout root;
        TextView text;
        Button button;

        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            setTitle("title");
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            text = new TextView(this);
            text.setText("hello");
            root.addView(text);
            LinearLayout row = new LinearLayout(this);
            row.addView(button = new Button(this));
            row.addView(new Button(this));
            root.addView(row);
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
            root.addView(list);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(new TextView(this));
            root.addView(scroll);
            setContentView(root);
        }
    }

    @Before
    public void start() {
        Apptimize.core = null;
        Apptimize.testManager = null;
        ServiceHost.register(RuntimeEnvironment.getApplication());
        // setup creates the static lifecycle and screen trackers the tests read.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "screen-key");
    }

    private Screen shown() {
        // setup() moves the activity through create, start and resume; idling then runs the work
        // posted during that.
        Screen s = Robolectric.buildActivity(Screen.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @Test
    public void activityLifecycleReachesListenersThroughTheTrackerSetupRegistered() {
        final List<String> seen = new ArrayList<>();
        final Activity[] target = new Activity[1];
        // Records each callback; "other" marks callbacks for any activity but the first one
        // created.
        Apptimize.lifecycleTracker.addListener(new ActivityLifecycleListener() {
            public void onCreated(Activity a) { target[0] = a; seen.add("create"); }
            public void onStarted(Activity a) { seen.add(a == target[0] ? "start" : "other"); }
            public void onResumed(Activity a) { seen.add(a == target[0] ? "resume" : "other"); }
            public void onSaveState(Activity a) { seen.add(a == target[0] ? "save" : "other"); }
            public void onStopped(Activity a) { seen.add(a == target[0] ? "stop" : "other"); }
            public void onDestroyed(Activity a) { seen.add(a == target[0] ? "destroy" : "other"); }
        });
        ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
        // Pause has no listener method, so the sequence skips it.
        c.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertSame(c.get(), target[0]);
        assertEquals(List.of("create", "start", "resume", "save", "stop", "destroy"), seen);
    }

    @Test
    public void describeActivityTracksTheRealViewTree() throws Exception {
        Screen s = shown();
        // One described entry for the activity; trackers exist for the decor view, the root layout
        // and the text.
        JSONArray described = Apptimize.screenTracker.describeActivity(s);
        assertEquals(1, described.length());
        ViewTrackerManager views = Apptimize.screenTracker.viewBridge;
        assertNotNull(views.getTracker(s.getWindow().getDecorView()));
        assertNotNull(views.getTracker((LinearLayout) s.text.getParent()));
        Trackable text = views.getTracker(s.text);
        assertNotNull(text);
        // The text's tracker JSON carries its quoted content.
        assertTrue(text.toJson().toString().contains("\"hello\""));
    }

    @Test
    public void everyViewIsTrackedAfterALaterLayout() {
        Screen s = shown();
        // A view added after the first pass; after idle it too must be tracked.
        s.root.addView(new TextView(s));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<View> all = new ArrayList<>(List.of(s.getWindow().getDecorView()));
        // Breadth-first walk: children are appended while the index advances, so every descendant,
        // including the list's rows, is visited once.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int c = 0; c < g.getChildCount(); c++) all.add(g.getChildAt(c));
            }
        }
        int tracked = 0;
        for (View v : all) if (Apptimize.screenTracker.viewBridge.getTracker(v) != null) tracked++;
        assertEquals(all.size() + " views", all.size(), tracked);
    }

    @Test
    public void describeActivityRulesEmbeddedActivitiesAndTheMainThread() throws Exception {
        Screen top = shown();
        Screen child = shown();
        // Setting a parent makes child an embedded activity.
        Shadows.shadowOf(child).setParent(top);
        // A tracker built with the last flag true describes nothing for the embedded child but one
        // entry for top. The tracker setup made still describes the child.
        ScreenTracker restricted = new ScreenTracker(getClass().getClassLoader(), (ActivityLifecycleTracker) Apptimize.lifecycleTracker,
                null, Apptimize.core, Apptimize.testManager.getExperimentManager(), new TaskDispatcher(),
                new ResourcePipeline(RuntimeEnvironment.getApplication()), true);
        assertEquals(0, restricted.describeActivity(child).length());
        assertEquals(1, restricted.describeActivity(top).length());
        assertEquals(1, Apptimize.screenTracker.describeActivity(child).length());

        final AtomicReference<Throwable> offMain = new AtomicReference<>();
        // Off the main thread describeActivity throws IllegalStateException; it is stored for
        // checking after join, which waits up to five seconds.
        Thread t = new Thread(() -> {
            try {
                Apptimize.screenTracker.describeActivity(top);
            } catch (Throwable e) {
                offMain.set(e);
            }
        });
        t.start();
        t.join(5000);
        assertTrue(offMain.get() instanceof IllegalStateException);
    }

    /**
     * Builds an ExperimentInfo from empty JSON holding one path and a single change of property to
     * value.
     */
    private static ExperimentInfo record(List<AttributeMap> steps, String property, Object value) throws Exception {
        ExperimentInfo r = new ExperimentInfo(new JSONObject());
        r.steps.addAll(steps);
        r.changes.add(new StateChange(null, property, value));
        return r;
    }

    @Test
    public void parsedVisualChangesReachTheirViewsAndComeBackWhenTheAppSetsThem() throws Exception {
        Screen s = shown();
        ScreenTracker t = Apptimize.screenTracker;
        ViewTrackerManager views = t.viewBridge;
        List<AttributeMap> textPath = views.getTracker(s.text).getPaths();
        // Text's path with its last step swapped for a Button target; the text stays visible, so
        // this change reaches no view.
        List<AttributeMap> missing = new ArrayList<>(textPath.subList(0, textPath.size() - 1));
        missing.add(TargetFactory.create(Button.class, ViewTracker.STRINGS[7], 0));
        // Cleared first so the assert shows this apply set it.
        t.monitor.changed = false;
        new ApplyConfigTask(t, t.nodeSet.getId(), List.of(record(textPath, "text", "variant"),
                record(views.getTracker(s.button).getPaths(), "visibility", View.GONE), record(missing, "visibility", View.GONE))).run();
        assertTrue(t.monitor.changed);
        // Changes land in posted main-thread work, so idle before checking.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("variant", s.text.getText().toString());
        assertEquals(View.GONE, s.button.getVisibility());
        assertEquals(View.VISIBLE, s.text.getVisibility());

        s.text.setText("back");
        BindingKey<?, ?, ?> text = views.getPropertyReader().findBinding(s.text, "text");
        // Invokes the hook as the wrapped setter would; on an overridden view it re-applies the
        // variant, so the app's text doesn't stick.
        text.hook.invoke(text.accessor.getMethod(), s.text, new Object[] {"back"});
        assertEquals("variant", s.text.getText().toString());
        TextView untracked = new TextView(s);
        untracked.setText("plain");
        // A view with no override keeps the app's value.
        text.hook.invoke(text.accessor.getMethod(), untracked, new Object[] {"plain"});
        assertEquals("plain", untracked.getText().toString());

        // A later config holds only the button's change: the text's override goes and the app's set stands; the button's stays
        new ApplyConfigTask(t, t.nodeSet.getId(), List.of(record(views.getTracker(s.button).getPaths(), "visibility", View.GONE))).run();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        s.text.setText("app");
        text.hook.invoke(text.accessor.getMethod(), s.text, new Object[] {"app"});
        assertEquals("app", s.text.getText().toString());
        s.button.setVisibility(View.VISIBLE);
        BindingKey<?, ?, ?> visibility = views.getPropertyReader().findBinding(s.button, "visibility");
        visibility.hook.invoke(visibility.accessor.getMethod(), s.button, new Object[] {View.VISIBLE});
        assertEquals(View.GONE, s.button.getVisibility());
    }
}
