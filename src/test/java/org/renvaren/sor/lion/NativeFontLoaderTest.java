/*
 * Checks that NativeFontLoader.initialize accepts a three-byte array and the default display
 * density without throwing.
 */
package org.renvaren.sor.lion;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.renvaren.app.lib.common.nativelib.NativeFontLoader;

public class NativeFontLoaderTest
{
	@Test
	public void initializeLoadsTheNativeLibrary()
	{
		NativeFontLoader.initialize(new byte[] {1, 2, 3}, DisplayMetrics.DENSITY_DEFAULT);
	}
}
