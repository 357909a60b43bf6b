/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.template;

public enum FieldType {
	TEXT, TEXT_AREA, PASSWORD, INTEGER, BOOL
}
