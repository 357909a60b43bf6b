/*
 * Tests console launches through processLaunch. Each launch creates an instance folder named
 * "vmsee" plus digits, under the temporary directory or under /tmp/vmsee, holding a key pair. The
 * redirect query carries a payload of the user's details in SSH string encoding and that key's
 * signature over it. launchesAndCloses runs the same checks for a local launch and for one over
 * SSH: a second launch in the same session reuses the instance, and a logout or a device deletion
 * removes the folder, the monitor entry and the served page. Further tests cover
 * SshProcessBuilder's output handling and the refusal of a device without a callback.
 */
package com.elvevik.plugins.vmsee.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.client.SshClient.SshClientBuilder;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/** Needs the loopback SSH endpoint (stubs/endpoint.sh). */
class ConsoleLaunchTest extends SignedInTest {

	/**
	 * Both places are scanned. Snapshots taken before and after a launch differ by the new
	 * instance's folder.
	 */
	static Set<Path> instanceFolders() throws IOException {
		var dirs = new HashSet<Path>();
		for(var parent : new Path[] { Path.of(System.getProperty("java.io.tmpdir")), Path.of("/tmp/vmsee") }) {
			if(Files.isDirectory(parent)) {
				try(Stream<Path> list = Files.list(parent)) {
					// Only names that are "vmsee" followed by digits count, such as "vmsee42".
					list.filter(p -> p.getFileName().toString().matches("vmsee\\d+")).forEach(dirs::add);
				}
			}
		}
		return dirs;
	}

	static String get(String url) throws Exception {
		// Any connection failure surfaces as IOException, which canGet turns into false.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Launches for a new device twice in one session, then closes by logout or by deleting the device. */
	void launchesAndCloses(String name, boolean logout) throws Exception {
		var device = Plugin.connectedDevice(name);
		var before = instanceFolders();
		var request = new MockHttpServletRequest("GET", "/app/vmsee/default");
		var redirect = assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).processLaunch(request, null, "default"));
		var folders = instanceFolders();
		// The single folder left after removing the earlier ones is the one this launch created.
		folders.removeAll(before);
		var folder = folders.iterator().next();

		var url = URI.create(redirect.getUri());
		// Splitting the raw query "a=P&b=S" on '&' and '=' gives [a, P, b, S], so index 1 is the
		// payload and index 3 the signature. The raw form is used so that URL-decoding happens
		// exactly once, before the Base64 decoding.
		var query = url.getRawQuery().split("[&=]");
		var payload = Base64.getDecoder().decode(URLDecoder.decode(query[1], StandardCharsets.UTF_8));
		// The payload holds three SSH wire strings in this order: username, display name and
		// email.
		try(var reader = new ByteArrayReader(payload)) {
			assertEquals(Plugin.USER.getUsername(), reader.readString());
			assertEquals(Plugin.USER.getName(), reader.readString());
			assertEquals(Plugin.USER.getEmail(), reader.readString());
		}
		var signature = Base64.getDecoder().decode(URLDecoder.decode(query[3], StandardCharsets.UTF_8));
		// Only the key pair in the new instance folder can have made a signature that verifies
		// against its id_rsa.pub.
		assertTrue(SshKeyUtils.getPublicKey(folder.resolve("id_rsa.pub")).verifySignature(signature, payload));
		assertEquals(device.getUuid(), Plugin.bean(VMSeeServiceImpl.class).getVMSeeInstancesForUser(Plugin.USER).get(0).uuid());
		// The monitor's first content argument is the number of running instances, here one.
		assertEquals(1, Plugin.bean(VMSeeMonitor.class).query().get().contentArguments()[0]);
		assertTrue(get(redirect.getUri()).contains("VMSee instance"));

		var again = new MockHttpServletRequest("GET", "/app/vmsee/" + device.getUuid());
		again.setSession(request.getSession());
		var second = assertThrows(UriRedirect.class, () -> Plugin.bean(VMSeeController.class).processLaunch(again, null, device.getUuid())).getUri();
		// The same authority means the second launch, now addressed by uuid, reached the same
		// server, and the count stays at one.
		assertEquals(url.getAuthority(), URI.create(second).getAuthority());
		assertTrue(Files.exists(folder));
		assertEquals(1, Plugin.bean(VMSeeMonitor.class).query().get().contentArguments()[0]);
		assertTrue(get(second).contains("VMSee instance"));

		if(logout)
			request.getSession().invalidate();
		else
			Plugin.bean(SSHDeviceService.class).deleteObject(device);
		// The folder and the monitor entry go at once, but the server may keep answering for up to
		// 50 polls of 200 ms (about 10 s).
		assertFalse(Files.exists(folder));
		assertTrue(Plugin.bean(VMSeeMonitor.class).query().isEmpty());
		for(var i = 0; i < 50 && canGet(redirect.getUri()); i++)
			Thread.sleep(200);
		assertFalse(canGet(redirect.getUri()));
		Plugin.callbacks().remove(device);
	}

	/**
	 * Any HTTP response, whatever its status, counts as reachable.
	 */
	static boolean canGet(String url) throws Exception {
		try {
			get(url);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void localLaunch() throws Exception {
		launchesAndCloses("local-vm", true);
	}

	@Test
	void remoteLaunchOverSsh() throws Exception {
		var cfg = Plugin.configuration();
		// Authorising the plug-in's own public key lets the host log in as root to the SSH
		// endpoint on the callback port, so the instance is started over SSH.
		Plugin.authorize(cfg.getPublicKey());
		cfg.setHostname("127.0.0.1");
		cfg.setPort(Integer.parseInt(System.getProperty("elvevik.callback.port")));
		cfg.setUsername("root");
		cfg.setHome(Path.of(cfg.getHome()).toAbsolutePath().toString());
		try {
			launchesAndCloses("remote-vm", false);
		} finally {
			// Only the hostname is cleared; the port, username and home set above stay in the
			// shared configuration.
			cfg.setHostname("");
		}
	}

	/** The instance server's process output is whole when read to its end, stderr merged, and written to its log when waitFor returns. */
	@Test
	void sshProcessKeepsAllItsOutput(@TempDir Path dir) throws Exception {
		var pair = AgentRequestsTest.key();
		Plugin.authorize(AgentRequestsTest.pub(pair));
		// The expected text is "1\n2\n…100000\n", exactly what seq prints to stderr, which is
		// merged into stdout below.
		var errors = IntStream.rangeClosed(1, 100000).mapToObj(i -> i + "\n").collect(Collectors.joining());
		try(var ssh = SshClientBuilder.create().withTarget("127.0.0.1", Integer.parseInt(System.getProperty("elvevik.callback.port")))
				.withUsername("root").withIdentities(pair).build()) {
			for(var i = 0; i < 5; i++) {
				// Five rounds of 100000 lines check that reading to the end returns all of the
				// output each time.
				var piped = new SshProcessBuilder(ssh, "sh", "-c", "seq 1 100000 >&2").redirectErrorStream(true).start();
				assertEquals(errors, new String(piped.getInputStream().readAllBytes()));
			}
			// A log written slowly: a pipe, whose writer waits for a reader.
			var log = dir.resolve("instance.log");
			// A FIFO makes echo's write block until the test reads it, so waitFor must not return
			// before the output has reached the log.
			assertEquals(0, new ProcessBuilder("mkfifo", log.toString()).start().waitFor());
			var toLog = new SshProcessBuilder(ssh, "echo", "out");
			toLog.redirectOutput(log);
			// Running waitFor in a FutureTask on its own thread lets the test check whether it has
			// returned yet.
			var exited = new FutureTask<>(toLog.start()::waitFor);
			new Thread(exited).start();
			Thread.sleep(1000);
			assertFalse(exited.isDone());
			// Reading the FIFO unblocks the writer, after which waitFor returns the exit code 0.
			assertEquals("out\n", Files.readString(log));
			assertEquals(0, exited.get());
		}
	}

	@Test
	void launchWithoutCallbackFails() throws Exception {
		var device = Plugin.callbacks().registerNewDevice(Plugin.USER, "inactive-vm", "", "{}", null);
		// Same refusal as for app launches: the device has an empty key and no authorised
		// callback.
		var e = assertThrows(IllegalStateException.class, () -> Plugin.bean(VMSeeController.class).processLaunch(new MockHttpServletRequest(), null, device.getUuid()));
		assertTrue(e.getMessage().contains("Agent is not active"), e.getMessage());
	}
}
