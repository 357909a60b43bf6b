/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.tenant;

public interface TenantAware {
	void initializeSystem(boolean newSchema);

	void initializeTenant(Tenant tenant, boolean newSchema);
}
