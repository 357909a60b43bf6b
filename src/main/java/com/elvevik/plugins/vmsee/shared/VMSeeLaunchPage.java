/*
 * Authenticated page served at launch-vmsee/{uuid} with the jquery, bootstrap, fontawesome and
 * utility extensions and i18n processing. Content generation takes the element with id "redir" and
 * replaces the {uuid} placeholder in its content attribute with the page's uuid field.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "launch-vmsee/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class VMSeeLaunchPage extends AuthenticatedPage {

	@AutowiredExtension
	private I18nService i18nService;

	private String uuid;

	@Override
	public String getUri() {
		return "launch-vmsee";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {

		// getElementById returns null when no element has this id, so the template must contain a
		// "redir" element or the next line throws.
		var el = document.getElementById("redir");
		el.attr("content", el.attr("content").replace("{uuid}", uuid));
	}

}
