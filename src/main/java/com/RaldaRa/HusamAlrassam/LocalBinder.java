/*
 * Returns the same service object given at construction, so in-process clients call the service
 * directly.
 */
package com.RaldaRa.HusamAlrassam;

import android.os.Binder;

/** Binder for clients in this process: it hands out the service itself. **/
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
