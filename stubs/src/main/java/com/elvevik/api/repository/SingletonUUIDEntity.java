/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.repository;

import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class SingletonUUIDEntity implements Serializable {
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public abstract String getResourceKey();
}
