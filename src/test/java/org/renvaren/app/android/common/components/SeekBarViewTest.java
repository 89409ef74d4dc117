/*
 * Robolectric test that lays a SeekBarView out at a fixed 412-pixel width and touches its
 * horizontal middle. It then checks that both the stored progress and the change listener report
 * 50.
 */
package org.renvaren.app.android.common.components;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeekBarViewTest
{
	@Test
	public void touchSetsProgressAndTellsListener()
	{
		SeekBarView bar = new SeekBarView(RuntimeEnvironment.getApplication());
		// The exact width fixes the track that the touch x is measured against. The unspecified
		// height lets the view choose its own height, which layout then reuses.
		bar.measure(View.MeasureSpec.makeMeasureSpec(412, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 412, bar.getMeasuredHeight());
		// A one-element array lets the lambda record the value, because captured locals must be
		// effectively final.
		final int[] heard = {-1};
		bar.setOnSeekBarChangeListener((view, progress) -> heard[0] = progress);

		long now = SystemClock.uptimeMillis();
		// 11dp margin each side at density 1: x = 11 + 390 / 2 is the middle of the bar
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 206, 10, 0));

		assertEquals(50, bar.getProgress());
		assertEquals(50, heard[0]);
	}
}
