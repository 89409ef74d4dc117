/*
 * Callback that tells its receiver, as one boolean, whether it can continue.
 */
package org.renvaren.app.android.common.components;

public interface PermissionCallback
{
	void onResult(boolean canContinue);
}
