/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.ui;

public interface Page {
	String getUri();
}
