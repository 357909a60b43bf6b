/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.repository;

@SuppressWarnings("serial")
public class RepositoryException extends RuntimeException {
	public RepositoryException(String message) {
		super(message);
	}
}
