/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.proxy;

import com.elvevik.api.repository.SingletonUUIDEntity;

@SuppressWarnings("serial")
public class ProxyConfiguration extends SingletonUUIDEntity {
	private String deviceDelimiter = "+";
	private String tenantDelimiter = "@";

	@Override
	public String getResourceKey() {
		return "proxyConfig";
	}

	public String getDeviceDelimiter() {
		return deviceDelimiter;
	}

	public void setDeviceDelimiter(String deviceDelimiter) {
		this.deviceDelimiter = deviceDelimiter;
	}

	public String getTenantDelimiter() {
		return tenantDelimiter;
	}

	public void setTenantDelimiter(String tenantDelimiter) {
		this.tenantDelimiter = tenantDelimiter;
	}
}
