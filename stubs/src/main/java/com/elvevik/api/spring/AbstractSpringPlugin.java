/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.spring;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds the plug-in's Spring context when PF4J starts the plug-in: the plug-in's package is
 * scanned and the platform's beans are its parent.
 */
public abstract class AbstractSpringPlugin extends Plugin {

	private static ApplicationContext platform;
	private AnnotationConfigApplicationContext context;

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	/** Set by the host before it starts plug-ins. */
	public static void setPlatformContext(ApplicationContext platform) {
		AbstractSpringPlugin.platform = platform;
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}

	@Override
	public void start() {
		context = new AnnotationConfigApplicationContext();
		context.setParent(platform);
		context.setClassLoader(getWrapper().getPluginClassLoader());
		context.scan(getClass().getPackageName());
		context.refresh();
	}

	@Override
	public void stop() {
		context.close();
	}
}
