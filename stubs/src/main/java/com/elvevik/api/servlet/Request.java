/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.servlet;

import jakarta.servlet.http.HttpServletRequest;

public final class Request {
	private Request() {
	}

	/** This host as the request names it. */
	public static String getThisHost(HttpServletRequest request) {
		return request.getServerName();
	}
}
