/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.proxy;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshConnectionManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/** The SSH proxy's operator connections; the proxy server itself is not rebuilt, so none arrive. */
@Service
public class SSHProxyCallbackInterfaceFactory {
	private final Map<String, SshConnection> connections = new ConcurrentHashMap<>();

	public SshConnectionManager getProxyConnections() {
		return new SshConnectionManager() {
			@Override
			public void setupConnection(SshConnection con) {
				connections.put(con.getUUID(), con);
			}

			@Override
			public void clearConnection() {
			}

			@Override
			public Collection<SshConnection> getAllConnections() {
				return connections.values();
			}

			@Override
			public SshConnection getConnectionById(String uuid) {
				return connections.get(uuid);
			}
		};
	}
}
