/* Stand-in for the agent's library (not to be had): the D-Bus interface the agent exports. */
package com.logonbox.vmsee.agent.lib;

import org.freedesktop.dbus.interfaces.DBusInterface;

/** Exported by the agent at bus name "com.logonbox.vmsee.agent.AppInfo", path "/com/logonbox/vmsee/agent/AppInfo". */
public interface AppInfo extends DBusInterface {
	Token requestAdministratorToken(String scope, String email, String mobile);

	String[] getNetworkShares();

	void invalidateSession(String session);
}
