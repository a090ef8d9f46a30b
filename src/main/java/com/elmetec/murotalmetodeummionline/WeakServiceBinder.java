package com.elmetec.murotalmetodeummionline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service without keeping the service alive.
 */
public class WeakServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public WeakServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
