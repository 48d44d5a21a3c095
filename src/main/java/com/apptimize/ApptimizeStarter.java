/*
 * Keeps the Android context and the configurable properties needed for start-up, and start hands
 * this starter to a new AppInitializer and runs it.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

class ApptimizeStarter {
    final Context context;
    final Properties configurableProperties;

    ApptimizeStarter(Context context, Properties configurableProperties) {
        this.context = context;
        this.configurableProperties = configurableProperties;
    }

    void start() {
        // run is called directly rather than on a new thread, so start returns only after run has
        // returned.
        new AppInitializer(this).run();
    }
}
