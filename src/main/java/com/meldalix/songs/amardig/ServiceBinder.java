/*
 * Wraps a service instance so that a client bound in the same process can call its methods
 * directly.
 */
package com.meldalix.songs.amardig;

import android.os.Binder;

/**
 * What a local service returns from onBind: hands out the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
