package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Intent;

/** Copies a sound to shared storage and makes it the default ringtone, notification or alarm. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
