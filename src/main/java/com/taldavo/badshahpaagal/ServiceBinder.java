package com.taldavo.badshahpaagal;

import android.os.Binder;

/**
 * Hands the bound service to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Hands over the instance itself, so this works only for a client in the same process.
     */
    public T getService() {
        return service;
    }
}
