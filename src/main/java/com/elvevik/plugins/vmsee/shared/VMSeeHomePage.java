/*
 * Home-page resolver with weight 2000 and no required permissions; resolve returns an empty
 * Optional on every path, including administrators and users whose permission check throws
 * AccessDeniedException.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.HomePageResolver;
import com.elvevik.api.ui.Page;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VMSeeHomePage implements HomePageResolver {

	@Autowired
	private PermissionService permissionService;

	@Override
	public int getWeight() {
		return 2000;
	}

	@Override
	public Collection<String> getPermissions() {
		return Collections.emptyList();
	}

	@Override
	public Optional<Class<? extends Page>> resolve() {
		try {
			if(permissionService.isAdministrator()) {
				return Optional.empty();
			}
		} catch (AccessDeniedException e) {
		}
		return Optional.empty();
	}

}
