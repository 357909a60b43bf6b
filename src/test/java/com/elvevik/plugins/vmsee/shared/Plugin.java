package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;
import com.elvevik.host.ExampleHost;
import com.elvevik.plugins.proxy.callback.CallbackService;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;

/** The plug-in started once, wired with the stand-ins as the example host wires it. */
final class Plugin {

	static final ApplicationContext PLATFORM = ExampleHost.platform();
	static final ApplicationContext CTX;
	static final User USER;

	static {
		var plugin = new VMSeePlugin(new PluginWrapper(new DefaultPluginManager(), new DefaultPluginDescriptor(), null, Plugin.class.getClassLoader()));
		plugin.start();
		CTX = ExampleHost.lifecycle(plugin);
		USER = bean(PermissionService.class).addUser(new User("alice", "Alice Example", "alice@localhost", ""));
	}

	static <T> T bean(Class<T> type) {
		return CTX.getBean(type);
	}

	static CallbackService callbacks() {
		return bean(CallbackService.class);
	}

	private Plugin() {
	}
}
