/*
 * HostsFile adds a name to the existing line for its IP, ignores a repeated pair, appends new IPs
 * tab-separated and keeps comments; removing a name drops a line left without names.
 */
package com.elvevik.plugins.vmsee.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostsFileTest {

	@Test
	void addsOnceAndRemovesEmptiedLines(@TempDir Path dir) throws Exception {
		var hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1\tlocalhost\n# comment\n");
		new HostsFile(hosts).add("127.0.0.1", "a.test").add("127.0.0.2", "b.test").add("127.0.0.1", "a.test");
		assertEquals(List.of("127.0.0.1\tlocalhost a.test", "# comment", "127.0.0.2\tb.test"), Files.readAllLines(hosts));

		new HostsFile(hosts).remove("b.test");
		new HostsFile(hosts).remove("a.test");
		assertEquals(List.of("127.0.0.1\tlocalhost", "# comment"), Files.readAllLines(hosts));
	}
}
