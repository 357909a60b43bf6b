/* Stand-in for the agent on a VM (not to be had): its AppInfo on the D-Bus session bus and the HTTPS share it offers. */
package com.elvevik.agent;

import com.logonbox.vmsee.agent.lib.AppInfo;
import com.logonbox.vmsee.agent.lib.Token;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;

/** Issues administrator tokens with a session each, and forgets a session when asked to. */
public class AgentApp implements AppInfo {

	public static final String BUS_NAME = "com.logonbox.vmsee.agent.AppInfo";
	public static final String PATH = "/com/logonbox/vmsee/agent/AppInfo";

	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final int sharePort;
	private DBusConnection bus;
	private HttpsServer share;

	private AgentApp(int sharePort) {
		this.sharePort = sharePort;
	}

	/** Serves the share on 127.0.0.1 with a self-signed certificate kept in keystore, and exports AppInfo on the bus. */
	public static AgentApp start(Path keystore, int sharePort, String busAddress) throws Exception {
		var app = new AgentApp(sharePort);
		var ks = selfSigned(keystore);
		var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		var ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		app.share = HttpsServer.create(new InetSocketAddress("127.0.0.1", sharePort), 0);
		app.share.setHttpsConfigurator(new HttpsConfigurator(ssl));
		app.share.createContext("/", ex -> {
			var page = ("<html><head><title>Agent app</title></head><body><h1>Agent app</h1><p>" + ex.getRequestURI() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		app.share.start();
		app.bus = DBusConnectionBuilder.forAddress(busAddress).build();
		app.bus.requestBusName(BUS_NAME);
		app.bus.exportObject(PATH, app);
		System.out.println("Agent app: share https://localhost:" + sharePort + ", AppInfo on " + busAddress);
		return app;
	}

	/** A PKCS12 key store (password "changeit") with a self-signed certificate for localhost, made with keytool on first use. */
	public static KeyStore selfSigned(Path keystore) throws Exception {
		if(!Files.exists(keystore)) {
			Files.createDirectories(keystore.toAbsolutePath().getParent());
			var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "localhost",
					"-keyalg", "EC", "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.toString(),
					"-storepass", "changeit").inheritIO().start();
			if(keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed.");
		}
		var ks = KeyStore.getInstance("PKCS12");
		try(var in = new FileInputStream(keystore.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	public void stop() {
		bus.disconnect();
		share.stop(0);
	}

	/** The tokens issued and not yet invalidated, by id, with their sessions. */
	public Map<String, String> tokens() {
		return tokens;
	}

	@Override
	public Token requestAdministratorToken(String scope, String email, String mobile) {
		var token = new Token(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		tokens.put(token.getId(), token.getSession());
		System.out.println("Administrator token " + token.getId() + " for " + email + " (" + scope + "), session " + token.getSession());
		return token;
	}

	@Override
	public String[] getNetworkShares() {
		return new String[] { "https://localhost:" + sharePort };
	}

	@Override
	public void invalidateSession(String session) {
		tokens.values().remove(session);
		System.out.println("Session " + session + " invalidated");
	}

	@Override
	public String getObjectPath() {
		return PATH;
	}
}
