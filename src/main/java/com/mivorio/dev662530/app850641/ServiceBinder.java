/*
 * Gives clients in the same process a direct handle on a bound service; each caller reads
 * serviceRef and must check what get() returns.
 */
package com.mivorio.dev662530.app850641;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound service to its clients in this process. The reference is weak,
 * so get() can return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
