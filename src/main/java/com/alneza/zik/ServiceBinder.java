/*
 * Carries a local service to clients bound in the same process without the binder keeping the
 * service alive.
 */
package com.alneza.zik;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands out. Clients reach the service through serviceRef; the
 * reference is weak, so get() may return null.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
