package org.renvaren.app.lib.common.nativelib;

import core.app.lib.engine.common.util.StringUtils;

public class NativeFontLoader {
	private static String libraryPath = null;
	private static boolean initialized = false;

	/**
	 * Loads the native library once, then passes the data and DPI to native code on every call.
	 */
	public static void initialize(byte[] data, int displayDPI) {
		loadLibrary();
		initMobile(data, displayDPI);
	}

	// Loads from an explicit path when one is set, otherwise the bundled library
	private static void loadLibrary() {
		// The flag is set only after a successful load, so a failed load throws and is retried on
		// the next call.
		if (!initialized) {
			if (StringUtils.isNotEmpty(libraryPath))
				System.load(libraryPath);
			else
				System.loadLibrary("fntmangr");

			initialized = true;
		}
	}

	// JNI
	public static native void initMobile(byte[] data, int displayDPI);
}
