/* Stand-in for the outside D-Bus SSH transport (not served by any registry). */
package com.logonbox.dbus.transport.ssh;

import com.sshtools.client.SshClient;

import java.util.function.Supplier;

import org.freedesktop.dbus.connections.config.TransportConfigBuilder;

/** A dbus-java transport for "ssh:path=<unix socket>" addresses. */
public class SshTransport {
	public static final String CLIENT = "sshClient";

	/** The transport reaches the socket through this client. */
	public static void setClient(Supplier<SshClient> client, TransportConfigBuilder<?, ?> config) {
		config.withAdditionalConfig(CLIENT, client);
	}
}
