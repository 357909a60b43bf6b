package com.elvevik.plugins.vmsee.shared.tunneling;

import com.elvevik.plugins.vmsee.shared.AppInstance;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Opens sockets that run over a "direct-tcpip" channel of the agent's callback connection to the
 * app's share. For "https" TLS runs over that same tunnelled socket; the share is only reached
 * through the authenticated callback, so its certificate is not checked.
 */
public class RemoteAppConnectionSocketFactory implements LayeredConnectionSocketFactory {

	private final AppInstance appInstance;

	public RemoteAppConnectionSocketFactory(AppInstance appInstance) {
		this.appInstance = appInstance;
	}

	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		// java.net.Socket calls create() before anything else, and it and TLS read the timeout
		// back; RemoteAppSocketImpl refuses both.
		return new Socket(new RemoteAppSocketImpl(appInstance) {
			// 0 is java.net.Socket's value for no timeout. It is held here because getOption below
			// is answered locally.
			private Object timeout = 0;

			// The body is empty, so building the java.net.Socket never reaches the create of
			// RemoteAppSocketImpl.
			@Override
			protected void create(boolean stream) {
			}

			@Override
			public void setOption(int optID, Object value) throws SocketException {
				// The timeout is only remembered here. It is still passed on below, so the tunnel
				// gets it too.
				if(optID == SO_TIMEOUT)
					timeout = value;
				super.setOption(optID, value);
			}

			@Override
			public Object getOption(int optID) {
				// Every option except SO_TIMEOUT reads as null.
				return optID == SO_TIMEOUT ? timeout : null;
			}
		}) {
		};
	}

	@Override
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		// If no socket is given, one is made, so a caller may skip createSocket.
		var sock = socket == null ? createSocket(context) : socket;
		sock.connect(remoteAddress, connectTimeout);
		// The scheme of the host decides on TLS, not the port. TLS is layered only after the
		// tunnel is connected, using the host name as given.
		return "https".equals(host.getSchemeName()) ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
	}

	@Override
	public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
		try {
			// Each call builds a new SSL context.
			return new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(),
					NoopHostnameVerifier.INSTANCE).createLayeredSocket(socket, target, port, context);
		} catch (GeneralSecurityException e) {
			// Building the context throws GeneralSecurityException, which is wrapped to fit the
			// IOException the interface allows.
			throw new IOException(e);
		}
	}
}
