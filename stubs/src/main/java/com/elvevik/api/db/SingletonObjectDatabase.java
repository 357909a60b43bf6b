/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.db;

import com.elvevik.api.repository.SingletonUUIDEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/** Keeps one object per class, made on the first getObject with a fresh UUID. */
@Service
public class SingletonObjectDatabase<T extends SingletonUUIDEntity> {
	private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public T getObject(Class<T> type) {
		return (T) objects.computeIfAbsent(type, k -> {
			try {
				var obj = type.getConstructor().newInstance();
				obj.setUuid(UUID.randomUUID().toString());
				return obj;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public void saveObject(T object) {
		objects.put(object.getClass(), object);
	}
}
