/*
 * Binder that holds its service only weakly, so a bound client does not by itself keep the service
 * reachable, and serviceReference.get() can return null.
 */
package com.ixdaren.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
