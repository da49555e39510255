/*
 * Wraps a service in a Binder so that a client bound in the same process can call it directly
 * through getService.
 */
package com.bravorio.lgurepvblikoffln;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a client bound in the same process gets the service.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
