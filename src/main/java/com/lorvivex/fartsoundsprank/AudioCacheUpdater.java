package com.lorvivex.fartsoundsprank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Service of the audio cache that AudioCacheService starts. */
public class AudioCacheUpdater extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
