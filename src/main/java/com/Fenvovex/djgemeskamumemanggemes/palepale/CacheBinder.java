package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.os.Binder;

/**
 * The Binder a bound client gets from a local service; it hands the service itself on.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
