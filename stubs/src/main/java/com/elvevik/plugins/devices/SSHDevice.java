/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.devices;

import com.elvevik.api.user.User;

public class SSHDevice {
	private String uuid;
	private String name;
	private User user;
	private int ifacePort;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getIfacePort() {
		return ifacePort;
	}

	public void setIfacePort(int ifacePort) {
		this.ifacePort = ifacePort;
	}
}
