/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.user.User;
import com.elvevik.plugins.devices.SSHDevice;
import com.sshtools.client.SshClient.SshClientBuilder;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered devices and their callbacks. A device's callback is an SSH session to the agent's
 * endpoint (settings elvevik.callback.host, .port and .username), opened with the key pair issued
 * to the device; a device whose session can't be opened has none.
 */
@Service
public class CallbackService {
	static Logger LOG = LoggerFactory.getLogger(CallbackService.class);

	@Autowired
	private EncryptionService encryptionService;

	private final Map<String, CallbackDevice> devices = new ConcurrentHashMap<>();
	private final Map<String, ConnectedCallback> callbacks = new ConcurrentHashMap<>();
	private final AtomicInteger ifacePorts = new AtomicInteger(10000);

	public Collection<CallbackDevice> getCallbackDevices() {
		return devices.values();
	}

	public CallbackDevice getCallbackDeviceByUUID(String uuid) {
		return devices.get(uuid);
	}

	public CallbackDevice getCallbackDeviceByName(String name) {
		return devices.values().stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
	}

	public CallbackDevice registerNewDevice(User owner, String name, String pubkey, String deviceInfo, Duration expiry) throws Exception {
		synchronized(devices) {
			if(getCallbackDeviceByName(name) != null)
				throw new RepositoryException("A device named " + name + " already exists.");
			var device = new CallbackDevice();
			device.setUuid(UUID.randomUUID().toString());
			device.setName(name);
			device.setIfacePort(ifacePorts.getAndIncrement());
			setCredentials(device, owner, pubkey, deviceInfo);
			updateExpiry(device, expiry);
			devices.put(device.getUuid(), device);
			return device;
		}
	}

	/** Replaces the credentials of the device with this name, or registers it. */
	public CallbackDevice updateCredentials(User owner, String name, String pubkey, String deviceInfo) throws Exception {
		var device = getCallbackDeviceByName(name);
		if(device == null)
			return registerNewDevice(owner, name, pubkey, deviceInfo, null);
		disconnect(device);
		setCredentials(device, owner, pubkey, deviceInfo);
		return device;
	}

	public void updateExpiry(CallbackDevice device, Duration expiry) {
		device.expires = expiry == null ? null : Instant.now().plus(expiry);
	}

	public void rename(CallbackDevice device, String name) {
		device.setName(name);
	}

	public ConnectedCallback getConnectedCallbackByDevice(CallbackDevice device) {
		var port = System.getProperty("elvevik.callback.port");
		if(device == null || port == null)
			return null;
		return callbacks.compute(device.getUuid(), (k, cb) -> {
			if(cb != null && cb.client().isConnected())
				return cb;
			try {
				var pair = SshKeyUtils.getPrivateKey(device.getPrivateKey(), encryptionService.decrypt(device.getPrivateKeyPassphrase()));
				return new ConnectedCallback(device, SshClientBuilder.create()
						.withTarget(System.getProperty("elvevik.callback.host", "127.0.0.1"), Integer.parseInt(port))
						.withUsername(System.getProperty("elvevik.callback.username", System.getProperty("user.name")))
						.withIdentities(pair).withConnectTimeout(Duration.ofSeconds(5)).build());
			} catch (Exception e) {
				LOG.debug("No callback for {}.", device.getName(), e);
				return null;
			}
		});
	}

	public List<ConnectedCallback> getCallbacksByUser(User user) {
		return devices.values().stream().filter(d -> Objects.equals(d.getUser(), user))
				.map(this::getConnectedCallbackByDevice).filter(Objects::nonNull).toList();
	}

	public void deleteObject(ConnectedCallback callback) {
		callbacks.remove(callback.getUuid());
		callback.client().getConnection().disconnect();
	}

	/** Forgets a deleted device. */
	public void remove(SSHDevice device) {
		devices.remove(device.getUuid());
		disconnect(device);
	}

	private void disconnect(SSHDevice device) {
		var cb = callbacks.remove(device.getUuid());
		if(cb != null)
			cb.client().getConnection().disconnect();
	}

	private void setCredentials(CallbackDevice device, User owner, String pubkey, String deviceInfo) throws Exception {
		var passphrase = new byte[16];
		new SecureRandom().nextBytes(passphrase);
		var pass = HexFormat.of().formatHex(passphrase);
		device.setUser(owner);
		device.publicKey = pubkey;
		device.deviceInfo = deviceInfo;
		device.privateKey = SshKeyUtils.getFormattedKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519), pass);
		device.privateKeyPassphrase = encryptionService.encrypt(pass);
	}
}
