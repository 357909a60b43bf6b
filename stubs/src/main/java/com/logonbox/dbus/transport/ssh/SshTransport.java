/*
 * Stand-in for the outside D-Bus SSH transport (not served by any registry): a dbus-java transport
 * for "ssh:path=<unix socket>" addresses that reaches the socket through an SSH client with
 * OpenSSH's "direct-streamlocal@openssh.com" channel. dbus-java finds it through ServiceLoader.
 */
package com.logonbox.dbus.transport.ssh;

import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.nio.WriteOperationRequest;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.synergy.ssh.ChannelNG;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.freedesktop.dbus.connections.BusAddress;
import org.freedesktop.dbus.connections.config.TransportConfig;
import org.freedesktop.dbus.connections.config.TransportConfigBuilder;
import org.freedesktop.dbus.connections.transports.AbstractTransport;
import org.freedesktop.dbus.connections.transports.AbstractUnixTransport;
import org.freedesktop.dbus.spi.transport.ITransportProvider;

public class SshTransport extends AbstractUnixTransport {

	public static final String CLIENT = "sshClient";

	private SshClient client;
	private StreamLocalChannel channel;

	SshTransport(BusAddress address, TransportConfig config) {
		super(address, config);
	}

	/** The transport reaches the socket through this client. */
	public static void setClient(Supplier<SshClient> client, TransportConfigBuilder<?, ?> config) {
		config.withAdditionalConfig(CLIENT, client);
	}

	/**
	 * Opens the channel to the socket and hands dbus-java one end of a local socket pair whose
	 * other end is pumped to and from the channel.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected SocketChannel connectImpl() throws IOException {
		client = ((Supplier<SshClient>) getTransportConfig().getAdditionalConfig().get(CLIENT)).get();
		channel = new StreamLocalChannel(getAddress().getParameterValue("path"));
		client.getConnection().openChannel(channel);
		channel.getOpenFuture().waitFor(30000);
		if(!channel.getOpenFuture().isSuccess())
			throw new IOException("Could not open " + getAddress() + " over SSH.");
		var dir = Files.createTempDirectory("dbus-ssh");
		var addr = UnixDomainSocketAddress.of(dir.resolve("s"));
		SocketChannel ours;
		SocketChannel theirs;
		try(var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(addr)) {
			ours = SocketChannel.open(addr);
			theirs = server.accept();
		} finally {
			Files.deleteIfExists(addr.getPath());
			Files.delete(dir);
		}
		var out = channel.getOutputStream();
		var in = channel.getInputStream();
		// Reads and writes of the socket go to the channel itself, whose streams would share one lock.
		pump(theirs, b -> theirs.read(ByteBuffer.wrap(b)), (b, n) -> {
			out.write(b, 0, n);
			out.flush();
		});
		pump(theirs, in::read, (b, n) -> {
			for(var buf = ByteBuffer.wrap(b, 0, n); buf.hasRemaining(); )
				theirs.write(buf);
		});
		return ours;
	}

	interface Read {
		int read(byte[] buf) throws IOException;
	}

	interface Write {
		void write(byte[] buf, int len) throws IOException;
	}

	private void pump(SocketChannel theirs, Read read, Write write) {
		var thread = new Thread(() -> {
			try {
				var buf = new byte[32768];
				for(int r; (r = read.read(buf)) != -1; )
					write.write(buf, r);
			} catch (IOException e) {
			} finally {
				channel.close();
				try {
					theirs.close();
				} catch (IOException e) {
				}
			}
		}, "SshTransport");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public int getUid(SocketChannel sock) {
		return (int) getSaslConfig().getSaslUid().orElse(0);
	}

	@Override
	protected boolean hasFileDescriptorSupport() {
		return false;
	}

	@Override
	protected SocketChannel acceptImpl() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void bindImpl() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean isBound() {
		return false;
	}

	/** Closes the channel and the client it was given. */
	@Override
	protected void closeTransport() throws IOException {
		if(channel != null)
			channel.close();
		if(client != null)
			client.close();
	}

	public static class Provider implements ITransportProvider {
		@Override
		public String getTransportName() {
			return "dbus-java-transport-ssh";
		}

		@Override
		public AbstractTransport createTransport(BusAddress address, TransportConfig config) {
			return new SshTransport(address, config);
		}

		@Override
		public String getSupportedBusType() {
			return "SSH";
		}

		@Override
		public String createDynamicSessionAddress(boolean listeningSocket) {
			throw new UnsupportedOperationException();
		}
	}

	/** OpenSSH's channel to a unix socket on the server: path, then two reserved fields. */
	static class StreamLocalChannel extends ChannelNG<SshClientContext> {
		private final String path;

		StreamLocalChannel(String path) {
			super("direct-streamlocal@openssh.com", 34000, new UnsignedInteger32(1024000), new UnsignedInteger32(1024000), new UnsignedInteger32(131072), null, false);
			this.path = path;
		}

		@Override
		protected byte[] createChannel() throws IOException {
			try(var baw = new ByteArrayWriter()) {
				baw.writeString(path);
				baw.writeString("");
				baw.writeInt(0);
				return baw.toByteArray();
			}
		}

		@Override
		protected byte[] openChannel(byte[] data) throws WriteOperationRequest, ChannelOpenException {
			return null;
		}

		@Override
		protected void onRemoteEOF() {
			close();
		}

		@Override
		protected void onChannelFree() {
		}

		@Override
		protected void onChannelOpenConfirmation() {
		}

		@Override
		protected void onChannelClosed() {
		}

		@Override
		protected void onChannelOpen() {
		}

		@Override
		protected void onChannelClosing() {
		}

		@Override
		protected void onChannelRequest(String type, boolean wantReply, byte[] data) {
		}

		@Override
		protected void onLocalEOF() {
		}
	}
}
