/*
 * Callers read the service through get() on the weak reference, which does not keep the service
 * alive, so get() can return null.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a local service hands to the activities bound to it: it holds the service. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
