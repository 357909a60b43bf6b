/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.ui;

/** Thrown by a controller; the host answers with a redirect. */
@SuppressWarnings("serial")
public abstract class Redirect extends RuntimeException {
	public abstract String getUri();
}
