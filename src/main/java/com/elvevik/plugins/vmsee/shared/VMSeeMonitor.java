/*
 * Reports an info alert while the current user has running VMSee instances. The alert shows their
 * count, cannot be dismissed and uses the plugin's resource bundle. Without a user context, or
 * with no instances, it reports nothing.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VMSeeMonitor implements Monitor {

	@Autowired
	private VMSeeService vmSeeService;

	@Autowired
	private PermissionService permissionService;

	@Override
    public Optional<Alert> query() {
		if(permissionService.hasUserContext()) {
			// The user context is opened with try-with-resources, so it is closed before the alert
			// is returned.
			try(var ctx = permissionService.userContext()) {
				var apps = vmSeeService.getVMSeeInstancesForUser(permissionService.getCurrentUser());
				if(!apps.isEmpty()) {
					return Optional.of(new Alert.Builder()
							.type(AlertType.INFO)
							.resourceKey("alert.vmSeeActive")
							.contentArguments(apps.size())
							.dismission(Alert.Dismission.NEVER)
							.bundle(VMSeePlugin.RESOURCE_KEY)
							.build());
				}
			}
		}
		return Optional.empty();
	}
}
