/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.proxy.callback;

import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshConnection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live link to an agent. The real agent dials in and the platform acts as SSH client over that
 * socket; here it is an SSH client session to the agent's SSH endpoint.
 */
public class ConnectedCallback {
	private final CallbackDevice device;
	private final SshClient client;
	private final Set<String> allowedKeys = ConcurrentHashMap.newKeySet();

	ConnectedCallback(CallbackDevice device, SshClient client) {
		this.device = device;
		this.client = client;
	}

	public String getUuid() {
		return device.getUuid();
	}

	public String getAgentName() {
		return device.getName();
	}

	/** What the agent reported when it connected; this stand-in's agent reports nothing here. */
	public String getMemo() {
		return null;
	}

	public Set<String> getAllowedKeys() {
		return allowedKeys;
	}

	public SshConnection getConnection() {
		return client.getConnection();
	}

	SshClient client() {
		return client;
	}
}
