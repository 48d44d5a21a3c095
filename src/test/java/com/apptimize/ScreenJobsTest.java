package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    public static class Screen extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            LinearLayout root = new LinearLayout(this);
            text = new TextView(this);
            text.setText("hello");
            text.setTextScaleX(1f);
            root.addView(text);
            setContentView(root);
        }
    }

    @Before
    public void start() {
        Apptimize.core = null;
        Apptimize.testManager = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "screen-key");
    }

    private Screen shown() {
        Screen s = Robolectric.buildActivity(Screen.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @Test
    public void activityLifecycleReachesListenersThroughTheTrackerSetupRegistered() {
        final List<String> seen = new ArrayList<>();
        final Activity[] target = new Activity[1];
        Apptimize.lifecycleTracker.addListener(new ActivityLifecycleListener() {
            public void onCreated(Activity a) { target[0] = a; seen.add("create"); }
            public void onStarted(Activity a) { seen.add(a == target[0] ? "start" : "other"); }
            public void onResumed(Activity a) { seen.add(a == target[0] ? "resume" : "other"); }
            public void onSaveState(Activity a) { seen.add(a == target[0] ? "save" : "other"); }
            public void onStopped(Activity a) { seen.add(a == target[0] ? "stop" : "other"); }
            public void onDestroyed(Activity a) { seen.add(a == target[0] ? "destroy" : "other"); }
        });
        ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
        c.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertSame(c.get(), target[0]);
        assertEquals(List.of("create", "start", "resume", "save", "stop", "destroy"), seen);
    }

    @Test
    public void describeActivityTracksTheRealViewTree() throws Exception {
        Screen s = shown();
        JSONArray described = Apptimize.screenTracker.describeActivity(s);
        assertEquals(1, described.length());
        ViewTrackerManager views = Apptimize.screenTracker.viewBridge;
        assertNotNull(views.getTracker(s.getWindow().getDecorView()));
        assertNotNull(views.getTracker((LinearLayout) s.text.getParent()));
        Trackable text = views.getTracker(s.text);
        assertNotNull(text);
        assertTrue(text.toJson().toString().contains("\"hello\""));
    }

    @Test
    public void describeActivityRulesEmbeddedActivitiesAndTheMainThread() throws Exception {
        Screen top = shown();
        Screen child = shown();
        Shadows.shadowOf(child).setParent(top);
        ScreenTracker restricted = new ScreenTracker(getClass().getClassLoader(), (ActivityLifecycleTracker) Apptimize.lifecycleTracker,
                null, Apptimize.core, Apptimize.testManager.getExperimentManager(), new TaskDispatcher(),
                new Flags3(RuntimeEnvironment.getApplication()), true);
        assertEquals(0, restricted.describeActivity(child).length());
        assertEquals(1, restricted.describeActivity(top).length());
        assertEquals(1, Apptimize.screenTracker.describeActivity(child).length());

        final AtomicReference<Throwable> offMain = new AtomicReference<>();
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

    @Test
    public void anOverrideIsReappliedWhenTheAppSetsThePropertyBack() throws Exception {
        Screen s = shown();
        Apptimize.screenTracker.describeActivity(s);
        ViewTrackerManager views = Apptimize.screenTracker.viewBridge;
        ScrollTracker tracker = (ScrollTracker) views.getTracker(s.text);
        BindingKey<?, ?, ?> text = views.getState().findBinding(s.text, "text");
        BindingKey<?, ?, ?> scale = views.getState().findBinding(s.text, "textScaleX");
        tracker.overrides.put(text, "variant");
        tracker.overrides.put(scale, 2f);

        s.text.setText("back");
        s.text.setTextScaleX(1.5f);
        text.hook.invoke(text.accessor.getMethod(), s.text, new Object[] {"back"});
        assertEquals("variant", s.text.getText().toString());
        assertEquals(1.5f, s.text.getTextScaleX(), 0f);

        TextView untracked = new TextView(s);
        untracked.setText("plain");
        text.hook.invoke(text.accessor.getMethod(), untracked, new Object[] {"plain"});
        assertEquals("plain", untracked.getText().toString());
    }
}
