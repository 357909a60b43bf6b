/* Example host (the platform is not to be had): its web side, sign-in, pages, device table and app proxy. */
package com.elvevik.host;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.HomePageResolver;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.user.User;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.proxy.callback.CallbackDeviceInfoRenderer;
import com.elvevik.plugins.proxy.callback.CallbackService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
public class HostWeb extends WebMvcConfigurationSupport {

	@Override
	protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
		var mapping = super.createRequestMappingHandlerMapping();
		// The plug-in's controllers live in the plug-in's context, this one's parent.
		mapping.setDetectHandlerMethodsInAncestorContexts(true);
		return mapping;
	}

	/** A thrown Redirect becomes a 302, a FileNotFoundException a 404. */
	@Bean
	public HandlerExceptionResolver redirects() {
		return new Resolver();
	}

	static class Resolver implements HandlerExceptionResolver, Ordered {
		@Override
		public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
			try {
				if(ex instanceof Redirect redir)
					response.sendRedirect(redir.getUri());
				else if(ex instanceof FileNotFoundException)
					response.sendError(404);
				else
					return null;
				return new ModelAndView();
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public int getOrder() {
			return HIGHEST_PRECEDENCE;
		}
	}

	/**
	 * Sets the signed-in user for each request, sends those not signed in to /login, and passes
	 * requests whose Host starts with "&lt;appInstanceId&gt;-" to that app instance.
	 */
	public static class SignIn extends HttpFilter {
		private static final Set<String> HOP = Set.of("host", "connection", "content-length", "transfer-encoding", "keep-alive", "upgrade");
		private final PermissionService permissions;
		private final ApplicationContext plugin;
		private final ClassLoader loader;

		public SignIn(PermissionService permissions, ApplicationContext plugin, ClassLoader loader) {
			this.permissions = permissions;
			this.plugin = plugin;
			this.loader = loader;
		}

		@Override
		protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
			var host = req.getServerName();
			if(host.indexOf('-') > 0 && proxy(host.substring(0, host.indexOf('-')), req, res))
				return;
			var session = req.getSession(false);
			permissions.setSessionUser(session == null ? null : (User) session.getAttribute("host.user"));
			try {
				var path = req.getRequestURI();
				if(!permissions.hasUserContext() && (path.equals("/") || path.startsWith("/app/")))
					res.sendRedirect("/login");
				else
					chain.doFilter(req, res);
			} finally {
				permissions.setSessionUser(null);
			}
		}

		private boolean proxy(String id, HttpServletRequest req, HttpServletResponse res) throws IOException {
			try {
				var service = plugin.getBean(loader.loadClass("com.elvevik.plugins.vmsee.shared.VMSeeService"));
				var found = (Optional<?>) service.getClass().getMethod("getAppInstance", String.class).invoke(service, id);
				if(found.isEmpty())
					return false;
				var instance = found.get();
				var client = (HttpClient) instance.getClass().getMethod("proxyClient").invoke(instance);
				var target = (HttpHost) instance.getClass().getMethod("targetHost").invoke(instance);
				var uri = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
				var out = new BasicHttpEntityEnclosingRequest(req.getMethod(), uri);
				for(var name : Collections.list(req.getHeaderNames()))
					if(!HOP.contains(name.toLowerCase()))
						out.addHeader(name, req.getHeader(name));
				if(req.getContentLengthLong() > 0)
					out.setEntity(new InputStreamEntity(req.getInputStream(), req.getContentLengthLong()));
				HttpResponse answer = client.execute(target, out);
				res.setStatus(answer.getStatusLine().getStatusCode());
				for(var h : answer.getAllHeaders())
					if(!HOP.contains(h.getName().toLowerCase()))
						res.addHeader(h.getName(), h.getValue());
				if(answer.getEntity() != null)
					res.getOutputStream().write(EntityUtils.toByteArray(answer.getEntity()));
				return true;
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}
	}

	@Controller
	public static class Pages {
		@Autowired
		private ApplicationContext ctx;
		@Autowired
		private Properties hostSettings;
		@Autowired
		private PermissionService permissions;
		@Autowired
		private CallbackService callbacks;
		@Autowired
		private ExampleHost.Definitions definitions;

		@GetMapping(value = "/login", produces = "text/html;charset=UTF-8")
		@ResponseBody
		public String login() {
			return "<html><body><form method='post' action='/login'>User <input name='username'> Password <input type='password' name='password'> <button>Sign in</button></form></body></html>";
		}

		@PostMapping("/login")
		public String signIn(HttpSession session, @RequestParam String username, @RequestParam String password) {
			if(username.equals(hostSettings.getProperty("host.user")) && password.equals(hostSettings.getProperty("host.password")))
				session.setAttribute("host.user", permissions.getUser(username));
			return "redirect:/";
		}

		@GetMapping("/logout")
		public String logout(HttpSession session) {
			session.invalidate();
			return "redirect:/login";
		}

		/** The host's device table. */
		@GetMapping(value = "/", produces = "text/html;charset=UTF-8")
		@ResponseBody
		public String devices() throws Exception {
			var doc = Jsoup.parse("<html><head><title>Devices</title></head><body><p><a href='/logout'>Sign out</a></p><ul id='alerts'></ul><table border='1' id='devices'><tr><th>Name</th><th>UUID</th><th>Info</th><th>Addresses</th><th>Actions</th></tr></table></body></html>");
			var alerts = doc.getElementById("alerts");
			for(var monitor : beans(Monitor.class))
				monitor.query().ifPresent(a -> alerts.appendElement("li").text(MessageFormat.format(bundle(a.bundle()).getString(a.resourceKey()), a.contentArguments())));
			var resolvers = beans(HomePageResolver.class).stream().sorted(Comparator.comparingInt(HomePageResolver::getWeight)).toList();
			for(var resolver : resolvers) {
				var home = resolver.resolve();
				if(home.isPresent()) {
					doc.body().prependElement("p").text("Home page: " + home.get().getSimpleName());
					break;
				}
			}
			var table = doc.getElementById("devices");
			var renderers = beans(CallbackDeviceInfoRenderer.class);
			for(var device : callbacks.getCallbackDevices()) {
				var connected = callbacks.getConnectedCallbackByDevice(device);
				var row = table.appendElement("tr");
				row.appendElement("td").text(device.getName() + (connected == null ? "" : " (connected)") + (device.getExpires() == null ? "" : ", expires " + device.getExpires()));
				row.appendElement("td").text(device.getUuid());
				var info = row.appendElement("td");
				var addrs = row.appendElement("td").appendElement("ul");
				for(var r : renderers) {
					info.appendChild(r.renderDeviceInfo(device, connected));
					for(var a : r.addresses(device, connected))
						addrs.appendElement("li").text(a.ip() + " " + a.host() + " " + a.type());
				}
				var actions = row.appendElement("td");
				for(var type : definitions.types()) {
					var ta = type.getAnnotation(TableActions.class);
					for(var action : ta == null ? new TableAction[0] : ta.value()) {
						if(action.targetKey().equals("callbackDevices"))
							actions.appendElement("a").attr("href", action.url().replace("{uuid}", device.getUuid())).attr("target", "_blank")
									.text(bundle(action.bundle()).getString(action.resourceKey())).after(" ");
					}
				}
			}
			return doc.outerHtml();
		}

		/** A @RequestPage page: its template, path variables set on its fields, then its content. */
		@GetMapping(value = "/app/ui/**", produces = "text/html;charset=UTF-8")
		@ResponseBody
		public String page(HttpServletRequest request) throws Exception {
			var path = request.getRequestURI().substring("/app/ui/".length());
			var matcher = new AntPathMatcher();
			for(var page : beans(Page.class)) {
				var rp = page.getClass().getAnnotation(RequestPage.class);
				if(rp != null && matcher.match(rp.path(), path) && page instanceof AuthenticatedPage ap) {
					for(var v : matcher.extractUriTemplateVariables(rp.path(), path).entrySet()) {
						var field = page.getClass().getDeclaredField(v.getKey());
						field.setAccessible(true);
						field.set(page, v.getValue());
					}
					try(var in = page.getClass().getResourceAsStream(page.getClass().getSimpleName() + ".html")) {
						var doc = Jsoup.parse(in, "UTF-8", "");
						ap.generateContent(doc);
						return doc.outerHtml();
					}
				}
			}
			throw new FileNotFoundException(path);
		}

		private <T> Collection<T> beans(Class<T> type) {
			return BeanFactoryUtils.beansOfTypeIncludingAncestors(ctx, type).values();
		}

		private ResourceBundle bundle(String name) {
			return ResourceBundle.getBundle(name, Locale.getDefault(), ctx.getClassLoader());
		}
	}
}
