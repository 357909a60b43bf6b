/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.tenant;

import com.elvevik.api.permissions.PermissionService.Context;

import java.util.UUID;

import org.springframework.stereotype.Service;

/** One system tenant; a system tenant context sets it as current and puts back the previous one. */
@Service
public class TenantService {
	private final Tenant system = new Tenant("system", UUID.randomUUID().toString(), "localhost", true);
	private final ThreadLocal<Tenant> current = new ThreadLocal<>();

	public Tenant getSystemTenant() {
		return system;
	}

	public Tenant getCurrentTenant() {
		return current.get() == null ? system : current.get();
	}

	public Context systemTenant() {
		var was = current.get();
		current.set(system);
		return () -> current.set(was);
	}
}
