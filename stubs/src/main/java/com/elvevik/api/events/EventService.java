/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class EventService {

	public record ObjectEvent<T>(T object) {
		public T getObject() {
			return object;
		}
	}

	private record Handler<T>(Class<T> type, Consumer<ObjectEvent<T>> handler) {
	}

	private final List<Handler<?>> deleting = new CopyOnWriteArrayList<>();

	public <T> void deleting(Class<T> type, Consumer<ObjectEvent<T>> handler) {
		deleting.add(new Handler<>(type, handler));
	}

	/** Runs the deleting handlers registered for the object's type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void fireDeleting(Object object) {
		for(Handler h : deleting) {
			if(h.type().isInstance(object))
				h.handler().accept(new ObjectEvent<>(object));
		}
	}
}
