/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.tenant;

public record Tenant(String name, String uuid, String hostname, boolean system) {
	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getHostname() {
		return hostname;
	}

	public boolean isSystem() {
		return system;
	}
}
