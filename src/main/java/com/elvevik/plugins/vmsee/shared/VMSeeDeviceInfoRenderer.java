/*
 * Renders a connected device's self-reported details as an HTML list and builds the address list
 * for reaching it. Both public methods read the same JSON through getDeviceInfo, which prefers the
 * live callback's memo over the device's stored info. The address list also uses the set of this
 * server's own interface addresses, gathered once at construction, to mark the device as LOOPBACK
 * when it connects from one of them.
 */
package com.elvevik.plugins.vmsee.shared;

import com.google.gson.Gson;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.devices.SSHDeviceConnector.AddressType;
import com.elvevik.plugins.devices.SSHDeviceConnector.DeviceAddress;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackDeviceInfoRenderer;
import com.elvevik.plugins.proxy.callback.ConnectedCallback;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VMSeeDeviceInfoRenderer implements CallbackDeviceInfoRenderer {

	/**
	 * Host address strings of every local interface; if listing fails it stays empty and no
	 * address is ever marked LOOPBACK.
	 */
	private Set<String> localAddresses;
	private static Logger LOG = LoggerFactory.getLogger(VMSeeController.class);

	public VMSeeDeviceInfoRenderer() {
		localAddresses = new HashSet<>();
		try {
			NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).forEach(a -> localAddresses.add(a.getHostAddress()));
		} catch (SocketException e) {
			LOG.warn("Failed to list local addresses.", e);
		}
	}

	@Override
	public Element renderDeviceInfo(CallbackDevice device, ConnectedCallback connected) {
		try {
			// A parse failure surfaces here as an IllegalArgumentException whose message is the
			// raw JSON, which the catch below shows as the span text.
			var info = getDeviceInfo(device, connected);
			if (info == null) {
				return Html.span("No device information supplied.");
			} else {
				var ul = Html.ul("list-group", "list-group-flush");
				// Only non-blank fields become list items, in this fixed order, so an info object
				// with every field blank yields an empty list rather than the fallback span.
				if (StringUtils.isNotBlank(info.getProduct()))
					ul.appendChild(Html.li("list-group-item").text("Product: " + info.getProduct()));
				if (StringUtils.isNotBlank(info.getVersion()))
					ul.appendChild(Html.li("list-group-item").text("Version: " + info.getVersion()));
				if (StringUtils.isNotBlank(info.getFullName()))
					ul.appendChild(Html.li("list-group-item").text("Full Name: " + info.getFullName()));
				if (StringUtils.isNotBlank(info.getEmail()))
					ul.appendChild(Html.li("list-group-item").text("Email: " + info.getEmail()));
				if (StringUtils.isNotBlank(info.getOrganization()))
					ul.appendChild(Html.li("list-group-item").text("Organization: " + info.getOrganization()));
				if (StringUtils.isNotBlank(info.getUuid()))
					ul.appendChild(Html.li("list-group-item").text("License UUID: " + info.getUuid()));
				return ul;
			}

		} catch (Exception e) {
			return Html.span(e.getMessage());
		}
	}

	private DeviceInfo getDeviceInfo(CallbackDevice device, ConnectedCallback connected) {

		var deviceInfo = device.getDeviceInfo();

		// A non-blank memo on the live connection overrides the device's stored info.
		if (connected != null && StringUtils.isNotBlank(connected.getMemo()))
			deviceInfo = connected.getMemo();

		try {
			return new Gson().fromJson(deviceInfo, DeviceInfo.class);
		} catch (Exception e) {
			// The raw text becomes the exception message, so renderDeviceInfo displays it and
			// addresses logs it.
			throw new IllegalArgumentException(deviceInfo);
		}

	}

	@Override
	public List<DeviceAddress> addresses(CallbackDevice device, ConnectedCallback connected) {

		var remoteIP = connected == null ? null : connected.getConnection().getRemoteIPAddress();
		// Stays equal to the IP if reverse lookup fails, so the host name falls back to the
		// numeric address.
		var remoteHost = remoteIP;

		try {
			remoteHost = remoteIP == null ? null : InetAddress.getByName(remoteIP).getHostName();
		} catch (UnknownHostException e) {
		}

		var deviceAddresses = new ArrayList<DeviceAddress>();
		// Starts true when there is no remote IP so that no REMOTE entry is appended for a
		// disconnected device.
		var remoteAdded = remoteIP == null;
		try {
			var deviceInfo = getDeviceInfo(device, connected);
			if (deviceInfo != null && deviceInfo.getAddresses() != null) {
				for (var addr : deviceInfo.getAddresses()) {
					var type = AddressType.LAN;
					var ip = addr.getAddress();
					var host = StringUtils.isBlank(addr.getName()) ? ip : addr.getName();

					if (ip.equals(remoteIP)) {
						if (localAddresses.contains(ip)) {
							type = AddressType.LOOPBACK;
						}
						remoteAdded = true;
						if (host.equals(ip)) {
							host = remoteHost;
						}
					}

					deviceAddresses.add(new DeviceAddress(ip, host, type));
				}
			}
		} catch (Exception e) {
			LOG.warn("Invalid device info.", e);
		}

		// The connecting IP was not among the reported addresses, so it is appended last as a
		// REMOTE entry.
		if (!remoteAdded)
			deviceAddresses.add(new DeviceAddress(remoteIP, remoteHost, AddressType.REMOTE));

		return deviceAddresses;
	}
}
