package com.apptimize.example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.apptimize.ApptimizeService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

// The host's part of binding the library's Service: as Android does, the Service is created and bound
// when the connection is handed to the app, so setup's bind reaches ApptimizeService's own onBind.
public final class ServiceHost {
    private ServiceHost() {
    }

    public static void register(final Application app) {
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), new Binder() {
            private IBinder bound;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (bound == null) {
                    bound = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent(app, ApptimizeService.class));
                }
                return bound.queryLocalInterface(descriptor);
            }
        });
    }
}
