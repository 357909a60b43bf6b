/*
 * Builds the shared plug-in context once, in a static initialiser. The first use of any member
 * starts VMSeePlugin, configures it from the properties file, runs its lifecycle to obtain CTX and
 * adds the user alice as USER. Every test class reaches the host through bean(), so registered
 * devices, configuration changes and authorised keys persist across tests for the whole run.
 * connectedDevice() registers a device and authorises its issued key on the SSH endpoint, which is
 * what makes the device's callback live.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;
import com.elvevik.host.ExampleHost;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.sshtools.common.publickey.SshKeyUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;

/** The plug-in started once, wired with the stand-ins as the example host wires it. */
final class Plugin {

	/**
	 * Static fields initialise in textual order, so the platform context exists before the static
	 * block starts the plug-in.
	 */
	static final ApplicationContext PLATFORM = ExampleHost.platform();
	static final ApplicationContext CTX;
	static final User USER;

	static {
		var plugin = new VMSeePlugin(new PluginWrapper(new DefaultPluginManager(), new DefaultPluginDescriptor(), null, Plugin.class.getClassLoader()));
		plugin.start();
		try {
			// A checked exception cannot leave a static initialiser, so it is wrapped. The class
			// then fails with ExceptionInInitializerError, and later uses fail with
			// NoClassDefFoundError.
			ExampleHost.configure(plugin, ExampleHost.settings("stubs/example-host.properties"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		CTX = ExampleHost.lifecycle(plugin);
		USER = bean(PermissionService.class).addUser(new User("alice", "Alice Example", "alice@localhost", ""));
	}

	static <T> T bean(Class<T> type) {
		return CTX.getBean(type);
	}

	static CallbackService callbacks() {
		return bean(CallbackService.class);
	}

	@SuppressWarnings("unchecked")
	static VMSeeConfiguration configuration() {
		// The bean is fetched by its raw type, hence the unchecked cast to the database of
		// VMSeeConfiguration.
		return ((SingletonObjectDatabase<VMSeeConfiguration>) bean(SingletonObjectDatabase.class)).getObject(VMSeeConfiguration.class);
	}

	/** Lets a key log in to the loopback SSH endpoint, as the agent stand-in does. */
	static void authorize(String publicKey) throws IOException {
		// Appends one trimmed key per line, creating the file if needed; repeated calls add
		// repeated lines.
		Files.writeString(Path.of("stubs/run/authorized_keys"), publicKey.trim() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** A device of USER whose callback is live: its issued key is authorised on the endpoint. */
	static CallbackDevice connectedDevice(String name) throws Exception {
		var device = callbacks().registerNewDevice(USER, name, "", "{}", null);
		// The device's private key is stored encrypted with a passphrase that EncryptionService
		// decrypts. Only its public half is written to the endpoint.
		var pair = SshKeyUtils.getPrivateKey(device.getPrivateKey(), bean(EncryptionService.class).decrypt(device.getPrivateKeyPassphrase()));
		authorize(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
		return device;
	}

	private Plugin() {
	}
}
