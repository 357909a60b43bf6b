/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.plugins.devices.SSHDeviceConnector.DeviceAddress;

import java.util.List;

import org.jsoup.nodes.Element;

public interface CallbackDeviceInfoRenderer {
	Element renderDeviceInfo(CallbackDevice device, ConnectedCallback connected);

	List<DeviceAddress> addresses(CallbackDevice device, ConnectedCallback connected);
}
