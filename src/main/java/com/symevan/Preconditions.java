/*
 * Static argument checks that throw unchecked exceptions without messages; the private constructor
 * keeps the class from being instantiated.
 */
package com.symevan;

/**
 * 参数检查
 */
final class Preconditions {

	private Preconditions() {
	}

	static void checkArgument(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}

	static <T> T checkNotNull(T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		return obj;
	}
}
