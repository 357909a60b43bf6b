package com.elvevik.plugins.vmsee.shared;

import com.logonbox.vmsee.agent.lib.NetworkShare;

import java.util.List;

/**
 * What an agent reports about its VM, as JSON read with Gson. Network shares are reported as
 * share specs, such as "https://localhost".
 */
public class DeviceInfo {

	/**
	 * Gson fills these fields, and either one is null when the JSON leaves it out.
	 */
	public static class Address {
		private String address;
		private String name;

		public String getAddress() {
			return address;
		}

		public String getName() {
			return name;
		}
	}

	private String product;
	private String version;
	private String fullName;
	private String email;
	private String organization;
	private String uuid;
	private List<Address> addresses;
	private String[] networkShares;

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public String getOrganization() {
		return organization;
	}

	public String getUuid() {
		return uuid;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public List<NetworkShare> getNetworkShares() {
		// Gson leaves the field null when the JSON has no networkShares, so this gives an empty
		// list rather than passing null on. Each call builds a new list.
		return NetworkShare.fromShareSpecs(networkShares == null ? new String[0] : networkShares);
	}
}
