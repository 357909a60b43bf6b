/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.servlet;

import org.pf4j.ExtensionPoint;

/** Marks a plug-in's controller; the host serves it. */
public interface PluginController extends ExtensionPoint {
}
