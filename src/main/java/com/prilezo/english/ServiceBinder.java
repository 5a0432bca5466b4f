package com.prilezo.english;

import android.app.Service;
import android.os.Binder;

/** What AudioService and AudioCacheService return from onBind: it hands the bound service itself to the client. */
public class ServiceBinder extends Binder {

	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
