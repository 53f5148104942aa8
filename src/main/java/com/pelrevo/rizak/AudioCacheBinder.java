package com.pelrevo.rizak;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's services; a bound client reaches the service itself through
 * serviceRef, which is weak so a held binder does not keep a destroyed service alive.
 */
public class AudioCacheBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioCacheBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
