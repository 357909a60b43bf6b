/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.devices;

import com.elvevik.api.events.EventService;
import com.elvevik.plugins.proxy.callback.CallbackService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SSHDeviceService {
	@Autowired
	private EventService eventService;
	@Autowired
	private CallbackService callbackService;

	/** Runs the deleting handlers, then forgets the device. */
	public void deleteObject(SSHDevice device) {
		eventService.fireDeleting(device);
		callbackService.remove(device);
	}
}
