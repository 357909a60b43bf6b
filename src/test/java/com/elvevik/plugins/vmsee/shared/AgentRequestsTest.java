/*
 * Tests the requests an agent makes of the host: key exchange with a bearer token, guest
 * registration and signed renaming. All of them act through the one shared context in Plugin, so
 * each test uses its own device names, because registrations made by one test stay for the others.
 * Each call to key() gives a fresh ED25519 pair, and pub() turns it into the OpenSSH line the host
 * takes. exchange() returns Object because one endpoint answers with either a payload or an error
 * response.
 */
package com.elvevik.plugins.vmsee.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.auth.oauth2.OAuth2ErrorResponse;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.FileNotFoundException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AgentRequestsTest {

	/**
	 * A new pair on every call, so two calls never share a key; the conflict and the forced
	 * replacement below depend on this.
	 */
	static SshKeyPair key() throws Exception {
		return SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
	}

	static String pub(SshKeyPair pair) throws Exception {
		return SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());
	}

	/**
	 * exchangeKeys answers with a ConfigurationPayload on success and with a ResponseEntity
	 * holding an OAuth2ErrorResponse on refusal. Callers cast to the outcome they expect, so an
	 * unexpected outcome fails as a ClassCastException.
	 */
	Object exchange(String token, String name, String pubkey, boolean force) throws Exception {
		return Plugin.bean(VMSeeOAuth2.class).exchangeKeys(new MockHttpServletRequest(), new MockHttpServletResponse(), "Bearer " + token, pubkey, name, "{}", force);
	}

	@Test
	void registrationAnswersPayloadAndRefusesConflictsAndBadTokens() throws Exception {
		var token = Plugin.bean(OAuth2TokenService.class).issue(Plugin.USER, "exchangeKeys");
		var payload = (VMSeeOAuth2.ConfigurationPayload) exchange(token, "reg-vm", pub(key()), false);
		var device = Plugin.callbacks().getCallbackDeviceByName("reg-vm");
		assertEquals(Plugin.USER.getUsername(), payload.username());
		// The mock request's server name is "localhost" by default; the guest test shows that a
		// Host header is used instead, with its port dropped.
		assertEquals("localhost", payload.hostname());
		assertEquals(device.getIfacePort(), payload.port());
		assertTrue(payload.pubkey().startsWith("ssh-ed25519 "));

		// Registering the same name again without force is refused, even with a different key.
		var conflict = (ResponseEntity<?>) exchange(token, "reg-vm", pub(key()), false);
		assertEquals("conflict", ((OAuth2ErrorResponse) conflict.getBody()).error());

		var replaced = pub(key());
		// With force the existing device keeps its name and takes the new key. The device fetched
		// before this call reports that key, and the host answers with a key different from the
		// first one.
		var forced = (VMSeeOAuth2.ConfigurationPayload) exchange(token, "reg-vm", replaced, true);
		assertEquals(replaced, device.getPublicKey());
		assertNotEquals(payload.pubkey(), forced.pubkey());

		// A token that was never issued gives 401 with "invalid_token", and the name is left
		// unregistered.
		var bad = (ResponseEntity<?>) exchange("not-issued", "other-vm", pub(key()), false);
		assertEquals(401, bad.getStatusCode().value());
		assertEquals("invalid_token", ((OAuth2ErrorResponse) bad.getBody()).error());
		assertNull(Plugin.callbacks().getCallbackDeviceByName("other-vm"));
	}

	@Test
	void guestRegistersUnderAShortName() throws Exception {
		var req = new MockHttpServletRequest();
		req.addHeader("Host", "vmsee.test:8443");
		// The Host header "vmsee.test:8443" becomes the hostname "vmsee.test", and 60000 is the
		// expiry requested in milliseconds.
		var payload = (VMSeeOAuth2.ConfigurationPayload) Plugin.bean(VMSeeController.class).guest(req, new MockHttpServletResponse(), pub(key()), 60000, "{}");
		assertTrue(payload.agentName().matches("[a-zA-Z0-9]{6}"), payload.agentName());
		assertEquals("vmsee.test", payload.hostname());
		// A guest device belongs to no user.
		assertNull(Plugin.callbacks().getCallbackDeviceByName(payload.agentName()).getUser());
	}

	@Test
	void signedRequestsActOnlyForTheAgentsOwnKey() throws Exception {
		var pair = key();
		// Registered directly with the pair's public key, so only signatures made by that pair's
		// private key should be accepted for "signed-vm".
		Plugin.callbacks().registerNewDevice(Plugin.USER, "signed-vm", pub(pair), "{}", null);
		var data = "rename".getBytes();
		var payload = Base64.getEncoder().encodeToString(data);
		var controller = Plugin.bean(VMSeeController.class);

		// A signature over the same payload by an unrelated key is refused as
		// FileNotFoundException, and nothing is renamed.
		var forged = Base64.getEncoder().encodeToString(key().getPrivateKey().sign(data));
		assertThrows(FileNotFoundException.class, () -> controller.rename(null, null, "signed-vm", "forged-vm", forged, payload));
		assertNull(Plugin.callbacks().getCallbackDeviceByName("forged-vm"));

		// With the device's own signature the rename happens: the old name no longer resolves, and
		// the new name carries the same public key.
		controller.rename(null, null, "signed-vm", "renamed-vm", Base64.getEncoder().encodeToString(pair.getPrivateKey().sign(data)), payload);
		assertNull(Plugin.callbacks().getCallbackDeviceByName("signed-vm"));
		assertEquals(pub(pair), Plugin.callbacks().getCallbackDeviceByName("renamed-vm").getPublicKey());
	}
}
