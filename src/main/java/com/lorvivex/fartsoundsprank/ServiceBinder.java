package com.lorvivex.fartsoundsprank;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound local service to its client. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The reference is weak, so a client holding the binder does not keep the service alive.
        // Clients must expect get() to return null.
        serviceReference = new WeakReference<>(service);
    }
}
