package com.obmelix.nada.adzan.kids;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder a local service returns from onBind: the client gets the service back through serviceRef
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<S>(service);
    }
}
