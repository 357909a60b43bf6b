/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.user.User;

public record OAuth2Token(String token, User owner, String scope) {
	public User getOwner() {
		return owner;
	}
}
