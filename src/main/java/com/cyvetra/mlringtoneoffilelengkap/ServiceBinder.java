/*
 * Wraps a service in a Binder that a bound client can unwrap.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a binder kept by the
 * system does not keep the service alive.
 */
class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
