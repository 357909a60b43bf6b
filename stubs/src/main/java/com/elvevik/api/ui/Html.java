/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.ui;

import org.jsoup.nodes.Element;

public final class Html {
	private Html() {
	}

	public static Element span(String text) {
		return new Element("span").text(text == null ? "" : text);
	}

	public static Element ul(String... classes) {
		return withClasses(new Element("ul"), classes);
	}

	public static Element li(String... classes) {
		return withClasses(new Element("li"), classes);
	}

	private static Element withClasses(Element el, String... classes) {
		for(var c : classes)
			el.addClass(c);
		return el;
	}
}
