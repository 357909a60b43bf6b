/* Stand-in for the agent's library (not to be had). */
package com.logonbox.vmsee.agent.lib;

import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.Position;

/** An administrator token the agent issued: its id and the session it opened. */
public class Token extends Struct {
	@Position(0)
	private final String id;
	@Position(1)
	private final String session;

	public Token(String id, String session) {
		this.id = id;
		this.session = session;
	}

	public String getId() {
		return id;
	}

	public String getSession() {
		return session;
	}
}
