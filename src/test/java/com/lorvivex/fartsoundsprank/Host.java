package com.lorvivex.fartsoundsprank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part under Robolectric: it creates the service that the screens bind to. */
final class Host {
    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SoundboardService soundboardService = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                soundboardService.onBind(new Intent()));
    }
}
