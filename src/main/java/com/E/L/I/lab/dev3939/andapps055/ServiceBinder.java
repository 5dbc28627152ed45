package com.E.L.I.lab.dev3939.andapps055;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. Clients in this process take
 * the service from serviceReference; the reference is weak, so it does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
