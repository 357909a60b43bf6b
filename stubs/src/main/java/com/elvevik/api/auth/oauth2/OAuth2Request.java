/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.auth.oauth2;

public interface OAuth2Request {
}
