/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.ui;

@SuppressWarnings("serial")
public class UriRedirect extends Redirect {
	private final String uri;

	public UriRedirect(String uri) {
		this.uri = uri;
	}

	@Override
	public String getUri() {
		return uri;
	}
}
