/*
 * Joins a forwarding channel to a RemoteAppSocketImpl: data arriving on the channel is written to
 * the stream the socket reads from, and closing the channel closes the socket and that stream.
 */
package com.elvevik.plugins.vmsee.shared.tunneling;

import com.elvevik.plugins.vmsee.shared.AppInstance;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class RemoteAppForwardingChannel extends AbstractForwardingChannel {

	RemoteAppSocketImpl socketImpl; 
	OutputStream out;
	
	public RemoteAppForwardingChannel(InetSocketAddress addr, AppInstance appInstance, RemoteAppSocketImpl socketImpl, OutputStream outputStream) {
		super(addr, appInstance);
		this.socketImpl = socketImpl;
		this.out = outputStream;
	}

	@Override
	protected void internalClose() {
		try {
			if(log.isDebugEnabled())
				log.debug("Closing HTTP remote app socket to {}", addr.getHostName());
			// Each close has its own try, so a failing socket close does not stop the stream
			// close.
			socketImpl.close();
		} catch (IOException e) {
		}
		try {
			out.close();
		} catch (IOException e) {
		}
	}

	@Override
	protected String getRemoteAddress() {
		// Together with getRemotePort, this fills the originator fields of the open payload, with
		// the target address's port.
		return "localhost";
	}

	@Override
	protected int getRemotePort() {
		return addr.getPort();
	}
	
	protected void onChannelOpenConfirmation() {
	}

	@Override
	protected void onChannelData(ByteBuffer b) {
		super.onChannelData(b);
		try {
			// Writes straight from the buffer's backing array, starting at its current position.
			out.write(b.array(), b.position(), b.remaining());
		} catch (IOException e) {
			// write failures are ignored
		}
		finally {
			// Runs in finally, so the remote side's window is still refilled when the local write
			// fails.
			if(localWindow.isAdjustRequired()) {
				sendWindowAdjust();
			}
		}
	}

	@Override
	public void rejected(Throwable ioException) {
		try {
			// A rejected open only closes the socket.
			socketImpl.close();
		} catch (IOException e) {
		}	
	}

	@Override
	public boolean isBlockingConnect() {
		return true;
	}
}
