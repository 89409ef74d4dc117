/*
 * Callback that receives the IntervalSetting that was selected.
 */
package org.renvaren.app.android.common.components;

import core.app.lib.engine.common.config.intervals.IntervalSetting;

public interface IntervalListener
{
	void onIntervalSelected(IntervalSetting selected);
}
