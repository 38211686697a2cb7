package com.lorvivex.fartsoundsprank;

import android.os.AsyncTask;

/** A task that fetches a track's info from a source of type P; its result comes on the main thread. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
