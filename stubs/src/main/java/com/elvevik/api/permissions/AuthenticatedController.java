/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.permissions;

import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedController implements PluginController {
	@Autowired
	private PermissionService permissionService;

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}
}
