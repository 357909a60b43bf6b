/*
 * Provides the web endpoints that launch VMSee sessions for a signed-in user and that let
 * registered callback devices manage themselves. The two launch handlers resolve a callback uuid,
 * or the user's first callback when the path says "default". They then ask VMSeeService for an
 * instance, tie its lifetime to the HTTP session through a binding listener, and answer by
 * throwing a UriRedirect to the launch URL. The deauthorize, expiry and rename handlers go through
 * doProtectedOp, which runs under the system context and calls the given action only when the
 * Base64 signature verifies against the named device's public key. The guest handler registers a
 * new device from a caller-supplied public key and returns its connection settings.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.auth.oauth2.OAuth2ErrorResponse;
import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Function;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VMSeeController extends AuthenticatedController {
	
	static Logger LOG = LoggerFactory.getLogger(VMSeeController.class);

	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private VMSeeService vmSeeService;
	
	@Autowired
	private CallbackService callbackService;
	
	@Autowired
	private SSHDeviceService sshDeviceService;
	
	@Autowired
	private EncryptionService encryptionService;
	
	/**
	 * Launches the app variant. The response is the redirect raised at the end, so nothing is ever
	 * written as a JSON body.
	 */
	@RequestMapping(value = "/app/vmsee-app/{uuid}", method = RequestMethod.GET, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void launchApp(HttpServletRequest request, HttpServletResponse response, @PathVariable(required = true) String uuid) throws Exception {
		// The user context is closed when the try block exits, which includes exit by the thrown
		// redirect.
		try(var ctx = permissionService.userContext()) {
			HttpSession session = request.getSession();
			var user = getCurrentUser();
			String fuuid;
			// "default" picks the first callback in the iteration order of getCallbacksByUser.
			// When the user has none, the thrown exception is re-wrapped by the generic catch
			// below.
			if(uuid.equals("default")) {
				var it = callbackService.getCallbacksByUser(user).iterator();
				if(it.hasNext()) {
					fuuid = it.next().getUuid(); 
				}
				else
					throw new IllegalStateException("Cannot launch default using default agent, as none are active.");
			}
			else
				fuuid = uuid;
		
			var baseUri = "https://" + request.getServerName();
			if(request.getServerPort() != 0 && request.getServerPort() != 443)
				baseUri += ":" + request.getServerPort();
			
			var tenant = tenantService.getCurrentTenant();
			// The close callback removes the session attribute named by fuuid and swallows any
			// failure, for example from a session that has already been invalidated.
			var instance = vmSeeService.appLaunch(baseUri, tenant, user, request.getSession().getId(), 
					request.getRequestURL().toString(), fuuid, () -> {
						try { session.removeAttribute(fuuid); } catch(Exception e) {} });
			// The listener is stored only when the attribute is absent. Replacing an existing
			// value would unbind the old listener, and that would close the instance.
			if(session.getAttribute(instance.appInstanceId()) == null) session.setAttribute(instance.appInstanceId(), new HttpSessionBindingListener() {
				
				@Override
				public void valueUnbound(HttpSessionBindingEvent event) {
					instance.close();
				}
			});
			// Redirects are signalled by exception. The first catch rethrows Redirect as-is so
			// that the generic catch does not turn it into an IllegalStateException.
			throw new UriRedirect(instance.launchUrl());
		}
		catch(Redirect redir) {
			throw redir;
		}
		catch(Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Lets a device remove itself. The action runs only after doProtectedOp has verified the
	 * signed payload.
	 */
	@RequestMapping(value = "vmsee/deauthorize", method = RequestMethod.POST, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void deauthorize(HttpServletRequest request, HttpServletResponse response, @RequestParam(required = true) String name, @RequestParam(required = false) String sig, @RequestParam(required = false) String payload) throws Exception {
		doProtectedOp(name, sig, payload, device -> {
			LOG.info("Signature matched, all good, let the device {} ({} with UUID of {}) go",
					name, device.getPublicKey(), device.getUuid()); 
			// A null result means the device has no live connection, so only the device record is
			// deleted.
			var cb = callbackService.getConnectedCallbackByDevice(device);
			try {
				if(cb == null) {
					LOG.info("There are no connected callbacks for this device, nothing to do.");
				}
				else {
					LOG.info("Deleting connected callback for this device.");
					callbackService.deleteObject(cb);
				}
				
			} finally {
				// Because this sits in finally, the device is deleted even when deleting its
				// connected callback throws.
				sshDeviceService.deleteObject(device);
			}
			return null;
		});
	}

	@RequestMapping(value = "vmsee/expiry", method = RequestMethod.POST, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void expiry(HttpServletRequest request, HttpServletResponse response, @RequestParam(required = true) String name, @RequestParam(required = false) String sig, @RequestParam(required = false) long expiry, @RequestParam(required = false) String payload) throws Exception {
		doProtectedOp(name, sig, payload, device -> {
			callbackService.updateExpiry(device, Duration.ofMillis(expiry));
			return null;
		});
	}
	
	@RequestMapping(value = "vmsee/rename", method = RequestMethod.POST, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void rename(HttpServletRequest request, HttpServletResponse response, @RequestParam(required = true) String name, @RequestParam(required = true) String newName, @RequestParam(required = false) String sig, @RequestParam(required = false) String payload) throws Exception {
		doProtectedOp(name, sig, payload, device -> {
			callbackService.rename(device, newName);
			return null;
		});
	}

	@RequestMapping(value = "vmsee/guest", method = RequestMethod.POST, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public Object guest(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required = true) String pubkey, 
			@RequestParam(required = true) long expiry, 
			@RequestParam(required = false) String deviceInfo) throws Exception {
		
		LOG.info("Require Guest authentication, checking ..");
		
		try {
			try {
				try(var ctx = permissionService.systemContext()) {
					// Inside systemContext, the current user is whichever user that context
					// supplies, and it is reported as the owner in the payload.
					var owner = permissionService.getCurrentUser();
					String agentName = VMSeeService.generateShortId();
					if(LOG.isInfoEnabled())
						LOG.info("Registering client callback {}", agentName);
					var device = callbackService.registerNewDevice(null, agentName, pubkey, deviceInfo, Duration.ofMillis(expiry));
					// The stored passphrase is decrypted with encryptionService before the
					// device's private key is parsed, and only that key's public half is returned.
					var pair = SshKeyUtils.getPrivateKey(device.getPrivateKey(), encryptionService.decrypt(device.getPrivateKeyPassphrase()));
					// Strips a port from the Host header: "vm.example.org:8443" becomes
					// "vm.example.org", and a value without ':' stays unchanged. A missing header
					// makes indexOf throw, which ends in the 400 response below.
					String addr = request.getHeader("Host");
					int idx = addr.indexOf(':');
					if(idx != -1) {
						addr = addr.substring(0, idx);
					}
					return new VMSeeOAuth2.ConfigurationPayload(SshKeyUtils.getFormattedKey(pair.getPublicKey(), "Mutual authentication key"), 
							owner.getUsername(), addr, device.getIfacePort(), agentName, null);
				}
			}
			catch(Exception e) {
				// Any failure in registration or key handling becomes an OAuth2 invalid_token
				// error with status 400, carrying the exception message.
				LOG.error("Failed to acquire VPN configuration.", e);
				throw new ResponseEntityException(new ResponseEntity<OAuth2ErrorResponse>(new OAuth2ErrorResponse("invalid_token", e.getMessage()),
						HttpStatus.BAD_REQUEST));
			}
		}
		catch(ResponseEntityException ree) {
			// The wrapped error entity is returned as the handler's result rather than propagated.
			return ree.getEntity();
		}
	}
	
	/**
	 * Same flow as launchApp, but without a base URI: it calls vmSeeLaunch, and the session
	 * listener is keyed by instance.uuid().
	 */
	@RequestMapping(value = "/app/vmsee/{uuid}", method = RequestMethod.GET)
	public void processLaunch(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		try(var ctx = permissionService.userContext()) {
			HttpSession session = request.getSession();
			var user = getCurrentUser();
			String fuuid;
			if(uuid.equals("default")) {
				var it = callbackService.getCallbacksByUser(user).iterator();
				if(it.hasNext()) {
					fuuid = it.next().getUuid(); 
				}
				else
					throw new IllegalStateException("Cannot launch default using default agent, as none are active.");
			}
			else
				fuuid = uuid;
		
			var tenant = tenantService.getCurrentTenant();
			var instance = vmSeeService.vmSeeLaunch(tenant, user, request.getRequestURL().toString(), fuuid, () -> {
						try { session.removeAttribute(fuuid); } catch(Exception e) {} });
			if(session.getAttribute(instance.uuid()) == null) session.setAttribute(instance.uuid(), new HttpSessionBindingListener() {
				
				@Override
				public void valueUnbound(HttpSessionBindingEvent event) {
					instance.close();
				}
			});
			throw new UriRedirect(instance.launchUrl());
		}
		catch(Redirect redir) {
			throw redir;
		}
		catch(Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs under the system context. It returns the action's result only when verification
	 * succeeds, and otherwise throws FileNotFoundException.
	 */
	private <R> R doProtectedOp(String name, String sig, String payload, Function<CallbackDevice, R> callable) throws Exception {
		try(var ctx = permissionService.systemContext()) {
			// A null sig or payload, or one that is not valid Base64, throws during decoding, so
			// the action never runs.
			try (var bar = new ByteArrayReader(Base64.getDecoder().decode(payload))) {
				var device = callbackService.getCallbackDeviceByName(name);
				var signature = Base64.getDecoder().decode(sig); 
				// The same log message is written for every operation routed through here, not
				// only for deauthorize.
				LOG.info("Received request to de-authorize {}", name);
				// Only act when the payload is signed by the device's own key
				if(SshKeyUtils.getPublicKey(device.getPublicKey()).verifySignature(signature, Base64.getDecoder().decode(payload))) {
					return callable.apply(device);
				}

			}
			// Reached whenever verification fails, so a request with a bad signature ends in an
			// exception and no change is made.
			throw new FileNotFoundException();
		}
	}
}
