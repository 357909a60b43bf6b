/*
 * Tests launching an agent's app. The controller answers with a redirect whose host begins with an
 * instance id and whose query carries a token id that the agent issued over D-Bus. The AppInstance
 * then proxies HTTP to the agent's HTTPS share through the device's callback. Whether each launch
 * opens and later closes its own bus connection is measured by counting the unique connections on
 * the session bus with a probe connection. Ending the sessions must empty the agent's tokens, drop
 * the instances and restore the count. A launch that fails on the bus, or a device without a
 * callback, is also refused.
 */
package com.elvevik.plugins.vmsee.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.agent.AgentApp;
import com.elvevik.api.ui.UriRedirect;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.util.EntityUtils;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.DBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/** Needs the loopback SSH endpoint and the session bus (stubs/endpoint.sh). */
class AppLaunchTest extends SignedInTest {

	/** A connection of the test's own to the agent's session bus, to count the connections there. */
	static DBusConnection probe() throws Exception {
		// The probe counts itself as one connection, and it stays open for the whole test. Every
		// count is compared with a "before" value taken through it, so it cancels out.
		return DBusConnectionBuilder.forAddress("unix:path=/run/user/0/bus").withShared(false).build();
	}

	static long connections(DBusConnection probe) throws Exception {
		// On a D-Bus bus only the unique connection names start with ':', while well-known names
		// such as the agent's do not, so this counts connections.
		return Stream.of(probe.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus.class).ListNames()).filter(n -> n.startsWith(":")).count();
	}

	static void assertConnections(DBusConnection probe, long expected) throws Exception {
		var count = connections(probe);
		// Connections open and close asynchronously, so it polls up to 50 times, 100 ms apart
		// (about 5 s), and fails with the last count seen.
		for(var i = 0; i < 50 && count != expected; i++) {
			Thread.sleep(100);
			count = connections(probe);
		}
		assertEquals(expected, count);
	}

	@Test
	void launchProxiesToTheShareAndCloses(@TempDir Path dir) throws Exception {
		int port;
		// Binding port 0 yields a free port, and closing it at once lets AgentApp bind the same
		// port for its share.
		try(var free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		var cfg = Plugin.configuration();
		// One pooled connection and a 500 ms wait make a second request fail quickly while the
		// first answer is unread. Both settings are restored to 0 in finally, because the
		// configuration is shared with the other tests.
		cfg.setMaxConnections(1);
		cfg.setConnectionRequestTimeout(500);
		var agent = AgentApp.start(dir.resolve("share.p12"), port, "unix:path=/run/user/0/bus");
		try(var probe = probe()) {
			var before = connections(probe);
			var device = Plugin.connectedDevice("app-vm");
			var request = new MockHttpServletRequest("GET", "/app/vmsee-app/" + device.getUuid());
			var redirect = assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).launchApp(request, null, device.getUuid()));
			var url = URI.create(redirect.getUri());
			// The instance id is the host up to its first '-'; for a host such as "x1-app.test" it
			// would be "x1".
			var id = url.getHost().substring(0, url.getHost().indexOf('-'));
			// The query is "tknId=" followed by the token id, which must be one that AgentApp
			// handed out.
			assertTrue(agent.tokens().containsKey(url.getQuery().substring("tknId=".length())), url.toString());
			// The launch added exactly one bus connection of its own.
			assertConnections(probe, before + 1);

			var service = Plugin.bean(VMSeeService.class);
			var instance = service.getAppInstance(id).get();
			var response = instance.proxyClient().execute(instance.targetHost(), new HttpGet("/index.html"));
			assertEquals(200, response.getStatusLine().getStatusCode());
			// The one connection allowed is taken until the answer is read.
			assertThrows(ConnectionPoolTimeoutException.class, () -> instance.proxyClient().execute(instance.targetHost(), new HttpGet("/index.html")));
			assertTrue(EntityUtils.toString(response.getEntity()).contains("Agent app"));

			var again = new MockHttpServletRequest("GET", "/app/vmsee-app/default");
			again.setSession(request.getSession());
			// A second launch in the same session returns the identical redirect, so the running
			// instance is reused.
			assertEquals(redirect.getUri(), assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).launchApp(again, null, "default")).getUri());
			response = instance.proxyClient().execute(instance.targetHost(), new HttpGet("/index.html"));
			assertTrue(EntityUtils.toString(response.getEntity()).contains("Agent app"));

			// Another session's launch has its own bus, and its tunnel outlives the first instance.
			var otherRequest = new MockHttpServletRequest("GET", "/app/vmsee-app/" + device.getUuid());
			var otherUrl = URI.create(assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).launchApp(otherRequest, null, device.getUuid())).getUri());
			// A launch from a different session opens a second bus connection.
			assertConnections(probe, before + 2);
			request.getSession().invalidate();
			var other = service.getAppInstance(otherUrl.getHost().substring(0, otherUrl.getHost().indexOf('-'))).get();
			// After the first session ends, the second instance's callback connection is still
			// connected.
			assertTrue(other.callback().getConnection().isConnected());
			response = other.proxyClient().execute(other.targetHost(), new HttpGet("/index.html"));
			assertTrue(EntityUtils.toString(response.getEntity()).contains("Agent app"));

			otherRequest.getSession().invalidate();
			// Once the last session ends, every issued token has been invalidated, the first
			// instance is gone and the bus is back to its starting count.
			assertTrue(agent.tokens().isEmpty());
			assertTrue(service.getAppInstance(id).isEmpty());
			assertConnections(probe, before);
			Plugin.callbacks().remove(device);
		} finally {
			cfg.setMaxConnections(0);
			cfg.setConnectionRequestTimeout(0);
			agent.stop();
		}
	}

	@Test
	void launchFailingOnTheBusClosesIt() throws Exception {
		// The device has a live callback, but no agent app is running in this test, so the launch
		// fails with IllegalStateException. The count returning to "before" shows that the bus
		// connection it opened was closed.
		var device = Plugin.connectedDevice("app-no-agent-vm");
		try(var probe = probe()) {
			var before = connections(probe);
			assertThrows(IllegalStateException.class, () -> Plugin.bean(VMSeeController.class).launchApp(new MockHttpServletRequest(), null, device.getUuid()));
			assertConnections(probe, before);
		} finally {
			Plugin.callbacks().remove(device);
		}
	}

	@Test
	void launchWithoutCallbackFails() throws Exception {
		// Registered with an empty key and never authorised, so its callback cannot be live, and
		// the launch is refused with "Agent is not active".
		var device = Plugin.callbacks().registerNewDevice(Plugin.USER, "app-inactive-vm", "", "{}", null);
		var e = assertThrows(IllegalStateException.class, () -> Plugin.bean(VMSeeController.class).launchApp(new MockHttpServletRequest(), null, device.getUuid()));
		assertTrue(e.getMessage().contains("Agent is not active"), e.getMessage());
	}
}
