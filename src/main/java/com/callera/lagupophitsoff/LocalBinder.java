/*
 * Lets a client in the same process reach the service through serviceRef; get() returns null once
 * the service has been collected.
 */
package com.callera.lagupophitsoff;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It only holds the service, weakly, so a client
 * that outlives the service doesn't keep it alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
