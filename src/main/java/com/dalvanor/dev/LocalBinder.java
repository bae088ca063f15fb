/*
 * Wraps any object in a Binder so that a client bound in the same process gets that object back
 * from getService.
 */
package com.dalvanor.dev;

import android.os.Binder;

/**
 * Returned by a service's onBind: hands a client in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
