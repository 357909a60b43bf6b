/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.permissions;

@SuppressWarnings("serial")
public class AccessDeniedException extends Exception {
}
