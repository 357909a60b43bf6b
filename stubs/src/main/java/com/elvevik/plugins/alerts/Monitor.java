/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.plugins.alerts;

import java.util.Optional;

public interface Monitor {
	Optional<Alert> query();
}
