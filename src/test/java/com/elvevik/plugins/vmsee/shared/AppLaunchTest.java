package com.elvevik.plugins.vmsee.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.agent.AgentApp;
import com.elvevik.api.ui.UriRedirect;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/** Needs the loopback SSH endpoint and the session bus (stubs/endpoint.sh). */
class AppLaunchTest extends SignedInTest {

	@Test
	void launchProxiesToTheShareAndCloses(@TempDir Path dir) throws Exception {
		int port;
		try(var free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		var agent = AgentApp.start(dir.resolve("share.p12"), port, "unix:path=/run/user/0/bus");
		try {
			var device = Plugin.connectedDevice("app-vm");
			var request = new MockHttpServletRequest("GET", "/app/vmsee-app/" + device.getUuid());
			var redirect = assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).launchApp(request, null, device.getUuid()));
			var url = URI.create(redirect.getUri());
			var id = url.getHost().substring(0, url.getHost().indexOf('-'));
			assertTrue(agent.tokens().containsKey(url.getQuery().substring("tknId=".length())), url.toString());

			var service = Plugin.bean(VMSeeService.class);
			var instance = service.getAppInstance(id).get();
			var response = instance.proxyClient().execute(instance.targetHost(), new HttpGet("/index.html"));
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertTrue(EntityUtils.toString(response.getEntity()).contains("Agent app"));

			var again = new MockHttpServletRequest("GET", "/app/vmsee-app/" + device.getUuid());
			again.setSession(request.getSession());
			assertEquals(redirect.getUri(), assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).launchApp(again, null, device.getUuid())).getUri());
			response = instance.proxyClient().execute(instance.targetHost(), new HttpGet("/index.html"));
			assertTrue(EntityUtils.toString(response.getEntity()).contains("Agent app"));

			request.getSession().invalidate();
			assertTrue(agent.tokens().isEmpty());
			assertTrue(service.getAppInstance(id).isEmpty());
			Plugin.callbacks().remove(device);
		} finally {
			agent.stop();
		}
	}

	@Test
	void launchWithoutCallbackFails() throws Exception {
		var device = Plugin.callbacks().registerNewDevice(Plugin.USER, "app-inactive-vm", "", "{}", null);
		var e = assertThrows(IllegalStateException.class, () -> Plugin.bean(VMSeeController.class).launchApp(new MockHttpServletRequest(), null, device.getUuid()));
		assertTrue(e.getMessage().contains("Agent is not active"), e.getMessage());
	}
}
