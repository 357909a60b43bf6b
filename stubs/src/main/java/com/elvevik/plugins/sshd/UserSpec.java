/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.sshd;

/** The login name the SSH proxy takes apart: user, device and tenant with their separators. */
public record UserSpec(String username, char deviceSeparator, String device, char tenantSeparator, String tenant) {

	@Override
	public String toString() {
		return username + deviceSeparator + device + tenantSeparator + tenant;
	}

	public static class Builder {
		private char deviceSeparator;
		private char tenantSeparator;
		private String device;
		private String username;
		private String tenant;

		public Builder withDeviceSeparator(char deviceSeparator) {
			this.deviceSeparator = deviceSeparator;
			return this;
		}

		public Builder withTenantSeparator(char tenantSeparator) {
			this.tenantSeparator = tenantSeparator;
			return this;
		}

		public Builder withDevice(String device) {
			this.device = device;
			return this;
		}

		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		public Builder withTenant(String tenant) {
			this.tenant = tenant;
			return this;
		}

		public UserSpec build() {
			return new UserSpec(username, deviceSeparator, device, tenantSeparator, tenant);
		}
	}
}
