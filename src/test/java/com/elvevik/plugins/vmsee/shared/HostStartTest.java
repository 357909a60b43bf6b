/*
 * Checks two parts of host start-up. Re-running initializeSystem(false) keeps the RSA key pair
 * already in the configuration. The device info renderer lists a device's reported JSON fields and
 * addresses, and falls back to the raw text with no addresses when the info is not JSON.
 */
package com.elvevik.plugins.vmsee.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.plugins.devices.SSHDeviceConnector.DeviceAddress;
import com.elvevik.plugins.proxy.callback.CallbackDeviceInfoRenderer;

import org.junit.jupiter.api.Test;

class HostStartTest {

	@Test
	void configurationKeepsItsKeyPair() {
		var conf = Plugin.configuration();
		var key = conf.getPrivateKey();
		assertTrue(conf.getPublicKey().startsWith("ssh-rsa "));
		assertFalse(key.isBlank());
		// Initialising again must not replace the stored private key.
		Plugin.bean(VMSeeServiceImpl.class).initializeSystem(false);
		assertEquals(key, conf.getPrivateKey());
	}

	@Test
	void devicePageRendersReportedInfo() throws Exception {
		var renderer = Plugin.bean(CallbackDeviceInfoRenderer.class);
		var device = Plugin.callbacks().registerNewDevice(Plugin.USER, "page-vm", "", 
				"{\"product\":\"Agent\",\"version\":\"2.1\",\"addresses\":[{\"address\":\"192.0.2.7\",\"name\":\"vm.test\"},{\"address\":\"192.0.2.8\"}]}", null);
		var html = renderer.renderDeviceInfo(device, null).text();
		assertTrue(html.contains("Product: Agent") && html.contains("Version: 2.1"), html);
		// An address reported without a name uses its IP as the host, and both addresses are typed
		// LAN.
		assertEquals("[DeviceAddress[ip=192.0.2.7, host=vm.test, type=LAN], DeviceAddress[ip=192.0.2.8, host=192.0.2.8, type=LAN]]",
				renderer.addresses(device, null).toString());

		var raw = Plugin.callbacks().registerNewDevice(Plugin.USER, "raw-vm", "", "not json {", null);
		// Text that does not parse as JSON is shown as it is.
		assertEquals("not json {", renderer.renderDeviceInfo(raw, null).text());
		assertEquals(java.util.List.<DeviceAddress>of(), renderer.addresses(raw, null));
	}
}
