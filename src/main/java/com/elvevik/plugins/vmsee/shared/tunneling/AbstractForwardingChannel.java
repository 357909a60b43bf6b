/*
 * Forwards a byte stream over an SSH "direct-tcpip" client channel built on the sshtools ChannelNG
 * base. Subclasses supply the address and port written into the open request, what to close when
 * the channel ends, and how to react to rejection. The base builds the open payload, counts bytes
 * each way, and closes on EOF from either side when canClose allows. Outbound writes and the close
 * handling are not run on the caller's thread; they are handed to one named executor queue.
 */
package com.elvevik.plugins.vmsee.shared.tunneling;

import com.elvevik.plugins.vmsee.shared.AppInstance;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.nio.WriteOperationRequest;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.ConnectionAwareTask;
import com.sshtools.common.ssh.ExecutorOperationQueues;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.synergy.ssh.ChannelNG;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractForwardingChannel extends ChannelNG<SshClientContext> {

	static Logger log = LoggerFactory.getLogger(AbstractForwardingChannel.class);
	
	/**
	 * The constructor passes MAX_WINDOW_SIZE for both of the first two window arguments and
	 * MIN_WINDOW_SIZE for the third; MAX_PACKET_SIZE is the packet size.
	 */
	static final int MAX_WINDOW_SIZE = 1024000;
	static final int MAX_PACKET_SIZE = 34000;
	static final int MIN_WINDOW_SIZE = 128 * 1024;
	/**
	 * Generated once when the class loads, so every forwarding channel instance posts its tasks to
	 * this same queue.
	 */
	final static int CHANNEL_QUEUE = ExecutorOperationQueues.generateUniqueQueue("AbstractSecureNodeForwardingChannel.out");
	protected InetSocketAddress addr;
	private AppInstance appInstance;
	private long bytesIn=0;
	private long bytesOut=0;
	private int port;
	

	public AbstractForwardingChannel(InetSocketAddress addr, AppInstance appInstance) {
		super("direct-tcpip", AbstractForwardingChannel.MAX_PACKET_SIZE, 
				new UnsignedInteger32(AbstractForwardingChannel.MAX_WINDOW_SIZE), 
				new UnsignedInteger32(AbstractForwardingChannel.MAX_WINDOW_SIZE),
				new UnsignedInteger32(AbstractForwardingChannel.MIN_WINDOW_SIZE));
		this.addr = addr;
		this.appInstance = appInstance;
		// Read once here; it is written into every open payload this channel builds.
		this.port = appInstance.share().getPort();
	}
	
	protected void postChannelData(final byte[] tmp) {
		// The send happens later, when the queue runs the task. bytesOut grows before sending, so
		// it also counts data whose send failed, and such an IOException is only logged.
		connection.addTask(CHANNEL_QUEUE, new ConnectionAwareTask(getConnection()) {
			@Override
			public void doTask() {
				bytesOut += tmp.length;
				try {
					sendChannelDataAndBlock(tmp);
				} catch (IOException e) {
					log.error("Channel I/O error", e);
				}
			}
			
		});
	}
	
	protected void onChannelClosed() {
		connection.addTask(CHANNEL_QUEUE, new ConnectionAwareTask(getConnection()) {
			@Override
			public void doTask() {
				internalClose();
			}
		});
	}
	
	protected abstract void internalClose(); 

	/**
	 * In the RFC 4254 direct-tcpip layout, the first host and port are the target and the second
	 * pair is the originator. For example, share host "h" with port 8080 and a subclass returning
	 * "localhost" and 443 gives "h", 8080, "localhost", 443.
	 */
	protected byte[] createChannel() throws IOException {
		try(var baw = new ByteArrayWriter()) {
			baw.writeString(appInstance.share().getHostname());
			baw.writeInt(port);
			baw.writeString(getRemoteAddress());
			baw.writeInt(getRemotePort());
			return baw.toByteArray();
		}
	}

	protected abstract String getRemoteAddress();
	protected abstract int getRemotePort();

	protected void onChannelClosing() {
	}

	/**
	 * Counts only the unread bytes between position and limit; overriding subclasses must call
	 * super to keep bytesIn correct.
	 */
	protected void onChannelData(ByteBuffer b) {
		bytesIn += b.remaining();
	}

	protected void onChannelFree() {
	}

	protected void onChannelOpen() {
	}

	protected void onChannelError(Throwable e) {
	}

	protected void onChannelRequest(String request, boolean wantReply, byte[] data) {
	}

	protected void onExtendedData(ByteBuffer b, int type) {
	}

	/**
	 * With the default true, the first EOF from either side closes the channel at once.
	 */
	protected boolean canClose() {
		return true;
	}

	protected void onLocalEOF() {
		if (canClose())
			close();
	}

	protected void onRemoteEOF() {
		if (canClose())
			close();
	}

	protected byte[] openChannel(byte[] data) throws WriteOperationRequest, ChannelOpenException {
		return null;
	}
	

	public long getBytesIn() {
		return bytesIn;
	}
	
	public long getBytesOut() {
		return bytesOut;
	}

	public abstract void rejected(Throwable ioException);

	public abstract boolean isBlockingConnect();
}
