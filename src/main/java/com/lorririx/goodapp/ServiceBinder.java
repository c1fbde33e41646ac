/*
 * Lets a bound client reach its service through the binder without the binder keeping the service
 * alive.
 */
package com.lorririx.goodapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. It holds the service only weakly, so serviceRef.get()
 * yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
