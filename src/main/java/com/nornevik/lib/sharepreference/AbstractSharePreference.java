/*
 * Typed key/value store over three string operations that subclasses supply. Each value is saved
 * as its String.valueOf text and parsed back when loaded, and a default comes back only when the
 * key is missing.
 */
package com.nornevik.lib.sharepreference;

/**
 * 键值存储: 子类只存取字符串, 这里提供各类型的读写
 */
public abstract class AbstractSharePreference {

	protected abstract String loadKey(String key);

	protected abstract void saveKey(String key, String value);

	protected abstract void removeKey(String key);

	public abstract boolean commit();

	public String loadStringKey(String key, String defaultValue) {
		String value = loadKey(key);
		return value == null ? defaultValue : value;
	}

	public boolean loadBooleanKey(String key, boolean defaultValue) {
		String value = loadKey(key);
		// Any text other than "true", ignoring case, reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public int loadIntKey(String key, int defaultValue) {
		String value = loadKey(key);
		// A stored value of the wrong form throws NumberFormatException: after saveLongKey(k,
		// 5000000000L), loadIntKey(k, 0) throws rather than returning 0.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public long loadLongKey(String key, long defaultValue) {
		String value = loadKey(key);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public void saveStringKey(String key, String value) {
		saveKey(key, value);
	}

	public void saveBooleanKey(String key, boolean value) {
		saveKey(key, String.valueOf(value));
	}

	public void saveIntKey(String key, int value) {
		saveKey(key, String.valueOf(value));
	}

	public void saveLongKey(String key, long value) {
		saveKey(key, String.valueOf(value));
	}
}
