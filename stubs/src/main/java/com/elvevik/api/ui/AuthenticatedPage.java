/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.ui;

import com.elvevik.api.permissions.PermissionService;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

/** A page for signed-in users; the host fills its template through generateContent. */
public abstract class AuthenticatedPage implements Page {
	@Autowired
	private PermissionService permissionService;

	public void generateContent(Document document) throws IOException {
		if(!permissionService.hasUserContext())
			throw new IllegalStateException("Not signed in.");
		generateAuthenticatedContent(document);
	}

	protected abstract void generateAuthenticatedContent(Document document) throws IOException;
}
