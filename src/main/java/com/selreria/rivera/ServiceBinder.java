package com.selreria.rivera;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the activities that bind it. The reference is weak because the system
 * can keep a binder alive after the service is destroyed, and a strong one would leak the service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
