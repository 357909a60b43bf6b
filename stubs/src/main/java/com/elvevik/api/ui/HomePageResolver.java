/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.ui;

import java.util.Collection;
import java.util.Optional;

public interface HomePageResolver {
	int getWeight();

	Collection<String> getPermissions();

	Optional<Class<? extends Page>> resolve();
}
