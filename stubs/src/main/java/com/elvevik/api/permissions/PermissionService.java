/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.permissions;

import com.elvevik.api.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Holds the signed-in user of the current thread (set by the host) and the users the host knows.
 * A context pushes a user and puts back the previous one when closed.
 */
@Service
public class PermissionService {

	public interface Context extends AutoCloseable {
		@Override
		void close();
	}

	private final ThreadLocal<User> current = new ThreadLocal<>();
	private final ThreadLocal<User> session = new ThreadLocal<>();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Set<String> permissions = ConcurrentHashMap.newKeySet();
	private final User system = addUser(new User("admin", "System Administrator", "", ""));

	public User addUser(User user) {
		users.put(user.getUsername(), user);
		return user;
	}

	public User getUser(String username) {
		return users.get(username);
	}

	public User getSystemUser() {
		return system;
	}

	/** The user signed in on this thread's request, or null. */
	public void setSessionUser(User user) {
		session.set(user);
		current.set(user);
	}

	public void registerCustomPermission(String permission) {
		permissions.add(permission);
	}

	public boolean isAdministrator() throws AccessDeniedException {
		if(current.get() == null)
			throw new AccessDeniedException();
		return current.get() == system;
	}

	public boolean hasUserContext() {
		return session.get() != null;
	}

	public User getCurrentUser() {
		return current.get();
	}

	public Context userContext() {
		if(session.get() == null)
			throw new IllegalStateException("No user is signed in.");
		return push(session.get());
	}

	public Context systemContext() {
		return push(system);
	}

	private Context push(User user) {
		var was = current.get();
		current.set(user);
		return () -> current.set(was);
	}
}
