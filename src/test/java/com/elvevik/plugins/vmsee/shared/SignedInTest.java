package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.permissions.PermissionService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test runs as Plugin.USER signed in, as the host's sign-in sets it for a request. */
abstract class SignedInTest {

	final PermissionService permissions = Plugin.bean(PermissionService.class);

	@BeforeEach
	void signIn() {
		permissions.setSessionUser(Plugin.USER);
	}

	@AfterEach
	void signOut() {
		// Cleared after each test so that a later test does not run as USER without signing in.
		permissions.setSessionUser(null);
	}
}
