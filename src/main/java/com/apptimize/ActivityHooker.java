/*
 * Links the last activity handed to handleScreenNameChanged with the editor's config. Screenshots
 * are taken only while a config is held: handleScreenNameChanged and loadConfig both call refresh,
 * which draws the decor view into a bitmap on the calling thread and schedules a
 * ScreenshotRunnable with this hooker, the bitmap and the tracker's description of the activity.
 * sendScreenshot builds the message of screen name, hierarchy, PNG and changed flag and sends it.
 * close drops the config, after which refresh sends nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The link to the visual editor: takes its configs and sends it screenshots with the view hierarchy
class ActivityHooker {
    private static final String TAG = ActivityHooker.class.getSimpleName();
    private final ScreenTracker tracker;
    private final SyncClient syncClient;
    private final TaskDispatcher dispatcher;
    /**
     * Weak, so a held activity can still be garbage-collected; it starts empty, so refresh and the
     * posted config load do nothing until handleScreenNameChanged sets one.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private String screen;
    private JSONObject config;
    /**
     * Set by notifyChanged and cleared when a screenshot is drawn; sendScreenshot ORs it with its
     * own argument, so a change arriving after the draw still marks the message.
     */
    boolean changed;

    ActivityHooker(ScreenTracker tracker, SyncClient syncClient, Context context, TaskDispatcher dispatcher) {
        this.tracker = tracker;
        this.syncClient = syncClient;
        this.dispatcher = dispatcher;
    }

    void handleScreenNameChanged(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
        refresh();
    }

    void update(String screen) {
        this.screen = screen;
    }

    // a config from the editor: loaded into the current activity on the main thread
    void update(final JSONObject message) {
        // Stored before posting, so later refreshes use it even if the posted load finds no
        // activity.
        config = message;
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Read on the dispatcher's thread, so an activity collected since the post is
                // skipped.
                Activity current = activity.get();
                if (current != null) {
                    tracker.loadViewTree(current, message);
                }
            }
        });
    }

    void loadConfig(JSONObject config) {
        this.config = config;
        refresh();
    }

    void notifyChanged() {
        changed = true;
    }

    void close() {
        config = null;
    }

    void reset() {
        screen = null;
    }

    // while the editor is linked, draws the current activity and sends it with its description
    void refresh() {
        Activity current = activity.get();
        if (config == null || syncClient == null || current == null) {
            return;
        }
        View root = current.getWindow().getDecorView();
        // A view not laid out yet has zero size, and Bitmap.createBitmap rejects a zero width or
        // height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Cleared at draw time, so changes reported after this point are counted by the next
        // message.
        changed = false;
        dispatcher.schedule(new ScreenshotRunnable(this, current, bitmap, tracker.describeActivity(current)));
    }

    void sendScreenshot(Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean changed) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            JSONObject message = new JSONObject();
            // Falls back to the activity's class name when no screen name is set, for example
            // after reset.
            message.put("screen", screen != null ? screen : activity.getClass().getName());
            message.put("viewHierarchy", hierarchy);
            // NO_WRAP keeps the Base64 text on one line, so it is a single plain JSON string.
            message.put("screenshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            message.put("changed", changed || this.changed);
            syncClient.send(message);
        } catch (JSONException e) {
            Log.error(TAG, activity.getClass().getName(), e);
        }
    }
}
