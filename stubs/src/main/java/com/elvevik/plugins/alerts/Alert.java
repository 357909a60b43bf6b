/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.alerts;

public record Alert(AlertType type, String resourceKey, Object[] contentArguments, Alert.Dismission dismission, String bundle) {

	public enum Dismission {
		NEVER
	}

	public static class Builder {
		private AlertType type;
		private String resourceKey;
		private Object[] contentArguments = new Object[0];
		private Dismission dismission;
		private String bundle;

		public Builder type(AlertType type) {
			this.type = type;
			return this;
		}

		public Builder resourceKey(String resourceKey) {
			this.resourceKey = resourceKey;
			return this;
		}

		public Builder contentArguments(Object... contentArguments) {
			this.contentArguments = contentArguments;
			return this;
		}

		public Builder dismission(Dismission dismission) {
			this.dismission = dismission;
			return this;
		}

		public Builder bundle(String bundle) {
			this.bundle = bundle;
			return this;
		}

		public Alert build() {
			return new Alert(type, resourceKey, contentArguments, dismission, bundle);
		}
	}
}
