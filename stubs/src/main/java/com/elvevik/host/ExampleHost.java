/* Example host (the platform is not to be had): loads the plug-in with PF4J and serves it on loopback. */
package com.elvevik.host;

import com.elvevik.agent.AgentApp;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.spring.AbstractSpringPlugin;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.proxy.ProxyConfiguration;

import jakarta.servlet.DispatcherType;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.pf4j.DefaultPluginManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Settings: elvevik.* become system properties, host.* are this host's own, and
 * &lt;resourceKey&gt;.&lt;field&gt; (vmseeConfig.home, proxyConfig.deviceDelimiter ...) set the
 * plug-in's configuration objects.
 */
public class ExampleHost {

	/** The plug-in's object definitions. */
	record Definitions(List<Class<?>> types) {
	}

	/** The platform's beans: the stand-ins. */
	public static AnnotationConfigApplicationContext platform() {
		var ctx = new AnnotationConfigApplicationContext("com.elvevik.api", "com.elvevik.plugins");
		AbstractSpringPlugin.setPlatformContext(ctx);
		return ctx;
	}

	/** Runs the host's lifecycle on a started plug-in's beans. */
	public static ApplicationContext lifecycle(AbstractSpringPlugin plugin) {
		var ctx = plugin.getApplicationContext();
		ctx.getBeansOfType(TenantAware.class).values().forEach(t -> t.initializeSystem(false));
		ctx.getBeansOfType(StartupAware.class).values().forEach(StartupAware::onApplicationStartup);
		return ctx;
	}

	/** The plug-in's configuration classes, found as the platform finds object definitions. */
	static List<Class<?>> objectDefinitions(ClassLoader loader, String pkg) throws ClassNotFoundException {
		var scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.setResourceLoader(new DefaultResourceLoader(loader));
		scanner.addIncludeFilter(new AnnotationTypeFilter(ObjectDefinition.class));
		var classes = new ArrayList<Class<?>>();
		for(var bd : scanner.findCandidateComponents(pkg))
			classes.add(Class.forName(bd.getBeanClassName(), true, loader));
		return classes;
	}

	/** Sets the plug-in's configuration objects and the ProxyConfiguration from the settings. */
	public static Definitions configure(AbstractSpringPlugin plugin, Properties settings) throws Exception {
		var db = plugin.getApplicationContext().getBean(SingletonObjectDatabase.class);
		var definitions = new Definitions(objectDefinitions(plugin.getApplicationContext().getClassLoader(), plugin.getClass().getPackageName()));
		for(var type : definitions.types())
			configure(db, type, type.getAnnotation(ObjectDefinition.class).resourceKey(), settings);
		configure(db, ProxyConfiguration.class, "proxyConfig", settings);
		return definitions;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void configure(SingletonObjectDatabase db, Class<?> type, String key, Properties settings) throws Exception {
		var obj = db.getObject(type);
		for(var name : settings.stringPropertyNames()) {
			if(name.startsWith(key + ".")) {
				var field = type.getDeclaredField(name.substring(key.length() + 1));
				field.setAccessible(true);
				var val = settings.getProperty(name).trim();
				field.set(obj, field.getType() == int.class ? Integer.valueOf(val) : field.getType() == boolean.class ? Boolean.valueOf(val) : val);
			}
		}
		db.saveObject(obj);
	}

	/** Reads the settings file; its elvevik.* settings become system properties. */
	public static Properties settings(String file) throws IOException {
		var settings = new Properties();
		try(var in = new FileReader(file)) {
			settings.load(in);
		}
		settings.stringPropertyNames().stream().filter(n -> n.startsWith("elvevik.")).forEach(n -> System.setProperty(n, settings.getProperty(n)));
		// Where the platform keeps its logs, the instances' among them.
		Files.createDirectories(Path.of("logs"));
		return settings;
	}

	public static void main(String[] args) throws Exception {
		var settings = settings(args.length > 0 ? args[0] : "stubs/example-host.properties");

		var platform = platform();
		var permissions = platform.getBean(PermissionService.class);
		var user = permissions.addUser(new User(settings.getProperty("host.user"), settings.getProperty("host.userFullName"), settings.getProperty("host.userEmail"), ""));

		var plugins = new DefaultPluginManager();
		var id = plugins.loadPlugin(Path.of(settings.getProperty("host.plugin")));
		plugins.startPlugins();
		var wrapper = plugins.getPlugin(id);
		var plugin = (AbstractSpringPlugin) wrapper.getPlugin();
		var loader = wrapper.getPluginClassLoader();
		var db = platform.getBean(SingletonObjectDatabase.class);
		var definitions = configure(plugin, settings);
		var ctx = lifecycle(plugin);
		// What the settings screen shows but does not let the user edit, such as the key pair's public half.
		for(var type : definitions.types()) {
			for(var field : type.getDeclaredFields()) {
				var of = field.getAnnotation(ObjectField.class);
				if(of != null && of.readOnly()) {
					field.setAccessible(true);
					System.out.println(type.getAnnotation(ObjectDefinition.class).resourceKey() + "." + field.getName() + ": " + field.get(db.getObject(type)));
				}
			}
		}

		var web = new AnnotationConfigWebApplicationContext();
		web.setParent(ctx);
		web.setClassLoader(loader);
		web.register(HostWeb.class);
		web.addBeanFactoryPostProcessor(bf -> {
			bf.registerSingleton("hostSettings", settings);
			bf.registerSingleton("definitions", definitions);
		});
		var server = new Server();
		// One port for plain HTTP and TLS, the latter with a self-signed certificate for launched apps' https links.
		var tls = new SslContextFactory.Server();
		tls.setKeyStore(AgentApp.selfSigned(Path.of(settings.getProperty("host.keystore"))));
		tls.setKeyStorePassword("changeit");
		var http = new HttpConnectionFactory();
		var connector = new ServerConnector(server, new DetectorConnectionFactory(new SslConnectionFactory(tls, http.getProtocol())), http);
		connector.setHost(settings.getProperty("host.address", "127.0.0.1"));
		connector.setPort(Integer.parseInt(settings.getProperty("host.port", "8080")));
		server.addConnector(connector);
		var handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addFilter(new FilterHolder(new HostWeb.SignIn(permissions, ctx, loader)), "/*", EnumSet.of(DispatcherType.REQUEST));
		handler.addServlet(new ServletHolder(new DispatcherServlet(web)), "/");
		server.setHandler(handler);
		server.start();

		var token = platform.getBean(OAuth2TokenService.class).issue(user, "exchangeKeys");
		System.out.println("Example host on http://" + connector.getHost() + ":" + connector.getLocalPort() + "/ (sign in as " + user.getUsername() + ")");
		System.out.println("Bearer token for " + user.getUsername() + ": " + token);
		server.join();
	}
}
