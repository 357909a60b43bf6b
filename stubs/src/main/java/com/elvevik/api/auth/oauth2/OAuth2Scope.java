/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.user.User;

import java.util.Optional;

public interface OAuth2Scope {
	String getId();

	String getBundle();

	void verifyPermissions(Optional<OAuth2Request> request, User principal) throws AccessDeniedException;

	Strictness getStrictness();
}
