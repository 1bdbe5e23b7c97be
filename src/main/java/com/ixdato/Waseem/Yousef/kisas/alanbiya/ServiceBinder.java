package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.os.Binder;

/**
 * Hands a bound client the service it was built with.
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
