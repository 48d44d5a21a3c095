/*
 * Wraps an Android Context to supply its Resources and holds the ActivityHooker given to register.
 * handle forwards JSON messages to that hooker's loadConfig. apply runs the task at once on the
 * caller's thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import org.json.JSONObject;

// The resource/flag pipeline the screen bindings read and the editor configs go through
class ResourcePipeline {
    private final Context context;
    private ActivityHooker hooker;

    ResourcePipeline(Context context) {
        this.context = context;
    }

    Resources getResources() {
        return context.getResources();
    }

    void register(ActivityHooker hooker) {
        this.hooker = hooker;
    }

    void apply(List records, Runnable task) {
        task.run();
    }

    /**
     * register must have run first; otherwise hooker is null and this throws NullPointerException.
     */
    void handle(JSONObject message) {
        hooker.loadConfig(message);
    }
}
