/*
 * Single-method interface for reporting that some work has finished.
 */
package org.renvaren.app.android.common.components;

public interface Callback
{
	void onComplete();
}
