/*
 * Contract for launching VMSee and app instances for a tenant's user, finding them again
 * afterwards and describing callback devices, plus a helper for short random IDs.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;

import org.freedesktop.dbus.exceptions.DBusException;

public interface VMSeeService {

	String LAUNCH_VMSEE_PERMISSION = "users.launchVmsee";

	VMSeeInstance vmSeeLaunch(Tenant tenant, User user, String requestUrl, String uuid, Runnable onClose) throws IOException, SshException;
	
	AppInstance appLaunch(String baseUri, Tenant tenant, User user, String sessionId, String requestUrl, String uuid, Runnable onClose) throws IOException, SshException, DBusException, Exception;
	
	String getPublicKey();
	
	/**
	 * Builds a six-character ID from SecureRandom draws: a draw above 0.8 (about 20%) gives a
	 * digit, above 0.4 (about 40%) a lowercase letter, otherwise an uppercase one, so a draw of
	 * 0.5 yields a letter from a to z.
	 */
	static String generateShortId() {
		StringBuilder buf = new StringBuilder();
		var random = new SecureRandom();
		for(var i = 0 ; i < 6 ; i++) {
			var rnd = random.nextDouble();
			if(rnd > 0.8) {
				buf.append((char)('0' + random.nextInt(10)));
			} 
			else if(rnd > 0.4) {
				buf.append((char)('a' + random.nextInt(26)));
			}
			else {
				buf.append((char)('A' + random.nextInt(26)));
			}
		}
		return buf.toString();
	}

	DeviceInfo getDeviceInfo(CallbackDevice device);

	Optional<AppInstance> getAppInstance(String id);

	List<VMSeeInstance> getVMSeeInstancesForUser(User user);
}
