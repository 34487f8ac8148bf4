/*
 * Lets a client in the same process reach the service object directly from the binder it receives
 * on bind.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; getService returns the service it was made with.
 * The reference is weak so that a binder kept by the system does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {
    private final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    public T getService() {
        // Null once the service has been garbage collected.
        return service.get();
    }
}
