/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.devices;

public interface SSHDeviceConnector {
	enum AddressType {
		LAN, LOOPBACK, REMOTE
	}

	record DeviceAddress(String ip, String host, AddressType type) {
	}
}
