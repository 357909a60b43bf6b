/*
 * Backs a java.net.Socket with an SSH forwarding channel on the app's existing connection instead
 * of a native socket. connect opens a RemoteAppForwardingChannel and waits for it to confirm.
 * Reads come from a DynamicBuffer that the channel fills, and writes go to the channel's own
 * output stream. Only connecting, the two streams, SO_TIMEOUT and closing work; binding,
 * listening, accepting, urgent data, option reads and create throw UnsupportedOperationException.
 * The channel is null until a connect succeeds and again after close.
 */
package com.elvevik.plugins.vmsee.shared.tunneling;

import com.elvevik.plugins.vmsee.shared.AppInstance;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.util.DynamicBuffer;
import com.sshtools.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAppSocketImpl extends SocketImpl {

	static Logger log = LoggerFactory.getLogger(RemoteAppSocketImpl.class);

	private RemoteAppForwardingChannel channel;
	private InetAddress addr;
	private boolean connected;
	private final DynamicBuffer buffer = new DynamicBuffer();
	private final AppInstance appInstance;

	RemoteAppSocketImpl(AppInstance appInstance) {
		this.appInstance = appInstance;
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {

		// Other options are silently ignored; the timeout value must be an Integer and is applied
		// to the buffer.
		if (optID == SO_TIMEOUT) {
			buffer.setTimeout((Integer) value);
		}
	}

	@Override
	protected InetAddress getInetAddress() {
		return addr;
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void create(boolean stream) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		// With no timeout given, 30000 ms is passed on.
		connect(new InetSocketAddress(host, port), 30000);
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		connect(new InetSocketAddress(address, port), 30000);
	}

	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		if (address instanceof InetSocketAddress iaddr) {
			// An unresolved address has no InetAddress, so the local host is reported by
			// getInetAddress instead.
			addr = iaddr.getAddress() == null ? InetAddress.getLocalHost() : iaddr.getAddress();
			port = iaddr.getPort();
			if (log.isDebugEnabled())
				log.debug(String.format("Connecting socket to %s", address.toString()));
			doConnect(iaddr, timeout);
		} else
			throw new UnsupportedOperationException("SocketAddress is not InetSocketAddress");
	}

	protected void doConnect(InetSocketAddress address, int timeout) throws IOException {
		try {
			// The channel writes into the same buffer whose input stream getInputStream hands out,
			// which joins the remote data to local reads.
			channel = new RemoteAppForwardingChannel(address, appInstance, this, buffer.getOutputStream());

			channel.addEventListener(new ChannelEventListener() {
				@Override
				public void onChannelError(Channel channel, Throwable e) {
					if (buffer != null)
						buffer.close(true);
				}

				@Override
				public void onChannelClose(Channel channel) {
					// Closing the buffer ends pending reads; cleanup then does its work only if
					// the socket still counts as connected.
					if (buffer != null)
						buffer.close();
					cleanup();
				}
			});

			// The future is taken before the channel is opened, so a quick confirmation is not
			// missed. The wait below is a fixed 30000 ms.
			var future = channel.getOpenFuture();
			appInstance.callback().getConnection().openChannel(channel);
			if (!future.isDone()) {
				future.waitFor(30000L);
			}

			// Not done after the wait counts as a timeout; done without success counts as a
			// refused open. On either error the channel is dropped, connected stays false, and the
			// exception is rethrown.
			if (!future.isDone()) {
				throw new IOException("Remote app socket connection timed out");
			} else if (future.isDone() && !future.isSuccess()) {
				throw new IOException("Remote app socket could not connect");
			}
			connected = true;
		} catch (IOException e) {
			channel = null;
			log.error("Remote app socket failed to connect", e);
			throw e;
		}
	}

	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void listen(int backlog) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void accept(SocketImpl s) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return buffer.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return channel.getOutputStream();
	}

	@Override
	protected int available() throws IOException {
		// Reports bytes already received and buffered but not yet read.
		return buffer.getInputStream().available();
	}

	@Override
	protected void close() throws IOException {
		try {
			// The finally clears connected even if cleanup throws.
			cleanup();
		} finally {
			connected = false;
		}
	}

	private void cleanup() {
		// The flag is read and cleared first, so only the first of close() and the close
		// listener's cleanup closes the channel and the buffer; a later call finds it false and
		// does nothing.
		var enforceOnce = connected;
		connected = false;
		if (enforceOnce && channel != null) {
			IOUtils.closeStream(channel.getOutputStream());
			channel.close();
			channel = null;
		}
		if (enforceOnce && buffer != null) {
			buffer.close();
		}
	}

	@Override
	protected void sendUrgentData(int data) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void shutdownInput() throws IOException {
		// Both shutdown methods close the whole channel, not one direction.
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	protected void shutdownOutput() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
