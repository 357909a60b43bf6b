/* Stand-in for the agent's library (not to be had). */
package com.logonbox.vmsee.agent.lib;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** A share on the agent's side, written as a spec such as "https://localhost" (host localhost, port 443). */
public class NetworkShare {
	private final URI uri;

	public NetworkShare(String spec) {
		uri = URI.create(spec);
	}

	public static List<NetworkShare> fromShareSpecs(String[] specs) {
		var shares = new ArrayList<NetworkShare>();
		for(var spec : specs)
			shares.add(new NetworkShare(spec));
		return shares;
	}

	public String toSpec() {
		return uri.toString();
	}

	public String getHostname() {
		return uri.getHost();
	}

	public int getPort() {
		return uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
	}
}
