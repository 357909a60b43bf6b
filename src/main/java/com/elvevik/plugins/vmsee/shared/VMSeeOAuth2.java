/*
 * Exposes a POST endpoint that trades an OAuth2 bearer token and a client public key for the
 * connection details an agent needs. The Authorization header is first authenticated with this
 * class as the scope. The rest runs in a system permission context: the named callback device is
 * either registered fresh or, with force, has its credentials replaced. The device's stored
 * private key is then decrypted to derive the returned public key, sent together with the token
 * owner's username, this host, the device port, the agent name and the current tenant's UUID.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.auth.oauth2.OAuth2ErrorResponse;
import com.elvevik.api.auth.oauth2.OAuth2Request;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.auth.oauth2.OAuth2Token;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.auth.oauth2.Strictness;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.MessageFormat;
import java.util.Optional;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VMSeeOAuth2 implements OAuth2Scope, PluginController {

	static Logger log = LoggerFactory.getLogger(VMSeeOAuth2.class);

	@AutowiredExtension
	private OAuth2TokenService tokenService;

	@Autowired
	private PermissionService permissionService;	
	
	@Autowired
	private EncryptionService encryptionService;
	
	@Autowired
	private CallbackService callbackService;
	
	@Autowired
	private TenantService tenantService;

	/**
	 * JSON body returned on success; pubkey is the formatted public half of the device key pair
	 * and tenant is the current tenant's UUID.
	 */
	public record ConfigurationPayload(String pubkey, String username, String hostname, int port, String agentName, String tenant) {};
	
	@Override
	public String getId() {
		// Scope identifier; this object is passed as the scope to authenticateRequest in
		// exchangeKeys.
		return "exchangeKeys";
	}

	@Override
	public String getBundle() {
		return VMSeePlugin.RESOURCE_KEY;
	}

	@Override
	public void verifyPermissions(Optional<OAuth2Request> request, User principal) throws AccessDeniedException {
		
	}

	@Override
	public Strictness getStrictness() {
		return Strictness.LAX;
	}
	
	@RequestMapping(value = "vmsee/exchange-keys", method = RequestMethod.POST, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public Object exchangeKeys(
			HttpServletRequest request, 
			HttpServletResponse response, 
			@RequestHeader(value = "Authorization") String authentication, 
			@RequestParam(required = true) String pubkey,
			@RequestParam(required = true) String name,
			@RequestParam(required = false) String deviceInfo,
			@RequestParam(required = false) boolean force) throws Exception {
	
		log.info("Require OAuth authentication, checking ..");
			
		try {
			// The returned token's owner is the user the device is bound to and whose username
			// goes into the payload.
			var tkn = tokenService.authenticateRequest(request, response, authentication, this);
			// Device registration and key decryption run under the system context, which
			// try-with-resources closes when the block ends.
			try(var ctx = permissionService.systemContext()) {
				if(log.isInfoEnabled()) {
					log.info("Registering client callback {}", name);
				}
				
				CallbackDevice device = null;
				// With force, the existing device of this name gets the new public key; otherwise
				// a new device is registered and a name clash fails.
				if(force) {
					device = callbackService.updateCredentials(tkn.getOwner(), name, pubkey, deviceInfo);
				}
				else {
					try {
						device = callbackService.registerNewDevice(tkn.getOwner(), name, pubkey, deviceInfo, null);
					} catch (RepositoryException re) { 
						// A repository failure here is reported as a conflict telling the caller
						// to remove the device or retry with --force, sent with status 400.
						throw new ResponseEntityException(new ResponseEntity<>(new OAuth2ErrorResponse("conflict", MessageFormat.format(
								"The agent named {0} cannot be authorized as it already exists. Either\nremove the existing device manually using the web portal, or use the\n--force option when authorizing. That will replace the existing device.\nIf the existing agent still exists, it would then stop working itself\nand need re-authorization.\n",
								name)), HttpStatus.BAD_REQUEST));
					}
				}
				// The stored passphrase is decrypted first, so the device's private key can be
				// loaded and its public half returned.
				var pair = SshKeyUtils.getPrivateKey(device.getPrivateKey(), encryptionService.decrypt(device.getPrivateKeyPassphrase()));
				
				var addr = Request.getThisHost(request);
	
				return new ConfigurationPayload(SshKeyUtils.getFormattedKey(pair.getPublicKey(), "Mutual authentication key"), tkn.getOwner().getUsername(),
						addr, device.getIfacePort(), name, tenantService.getCurrentTenant().getUuid());
			} catch (ResponseEntityException ree) {
				// Rethrown as is, so the conflict response is not rewritten as invalid_token by
				// the handler below.
				throw ree;
			} catch (Exception e) {
				log.error("Failed to acquire VPN configuration.", e);
				// Any other failure adds a Bearer challenge header carrying the exception message,
				// then throws a 400 invalid_token body.
				response.addHeader("WWW-Authenticate",
						"Bearer realm=\"JAD\", error=\"invalid_token\", error_description=\"" + e.getMessage() + "\"");
				throw new ResponseEntityException(new ResponseEntity<>(
						new OAuth2ErrorResponse("invalid_token", e.getMessage()), HttpStatus.BAD_REQUEST));
			}
		} catch (ResponseEntityException ree) {
			// Both error paths end here, returning the prepared ResponseEntity as the method
			// result instead of letting the exception escape.
			return ree.getEntity();
		}
	}
}
