package org.renvaren.sor.lion;

import org.junit.Test;
import org.renvaren.app.lib.common.nativelib.NativeFontLoader;

public class NativeFontLoaderTest
{
	@Test
	public void initializeLoadsTheNativeLibrary()
	{
		NativeFontLoader.initialize(new byte[] {1, 2, 3}, 160);
	}
}
