package com.smarthome;

import java.util.HashMap;

/**
 * Process-wide key/value store shared by the screens and the network threads. Values may be null.
 */
public class ObjectMap {
	private static ObjectMap instance = null;
	private final HashMap<String, Object> map = new HashMap<String, Object>();

	private ObjectMap() {
	}

	public static synchronized ObjectMap getInstance() {
		if (instance == null) {
			instance = new ObjectMap();
		}
		return instance;
	}

	/** Null when the key is absent. */
	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	public synchronized Object remove(String key) {
		return map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	/** The value as text, or null when the key is absent or holds null. */
	public synchronized String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/** 0 when the key is absent. */
	public synchronized int getInt(String key) {
		Object value = map.get(key);
		return value == null ? 0 : ((Number) value).intValue();
	}
}
