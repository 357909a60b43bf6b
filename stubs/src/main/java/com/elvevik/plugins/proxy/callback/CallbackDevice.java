/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.plugins.devices.SSHDevice;

import java.time.Instant;

/** A device that an agent registered; its key pair is the one the callback logs in with. */
public class CallbackDevice extends SSHDevice {
	String deviceInfo;
	String publicKey;
	String privateKey;
	String privateKeyPassphrase;
	Instant expires;

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public Instant getExpires() {
		return expires;
	}
}
