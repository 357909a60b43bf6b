/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.auth.oauth2;

import org.springframework.http.ResponseEntity;

@SuppressWarnings("serial")
public class ResponseEntityException extends Exception {
	private final ResponseEntity<?> entity;

	public ResponseEntityException(ResponseEntity<?> entity) {
		this.entity = entity;
	}

	public ResponseEntity<?> getEntity() {
		return entity;
	}
}
