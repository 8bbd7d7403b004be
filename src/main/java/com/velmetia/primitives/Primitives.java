package com.velmetia.primitives;

/**
 * Entry point of the primitives library: loads the native codec library once per process.
 */
public final class Primitives {

	private static boolean Initialized = false;

	private Primitives() {}

	// Loads libprimitives (the Platform* methods of the codecs); later calls do nothing.
	public static synchronized void InitializePrimitives() {

		if (!Initialized) {
			System.loadLibrary("primitives");
			Initialized = true;
		}
	}
}
