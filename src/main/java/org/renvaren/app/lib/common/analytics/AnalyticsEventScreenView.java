package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventScreenView extends AnalyticsEventBase {
	public void setScreenName(String name) {	}

	/**
	 * Returns the subtype so chained calls keep the screen-view type; the name is passed to
	 * setScreenName, whose body here is empty.
	 */
	public AnalyticsEventScreenView withScreenName(String name) {
		this.setScreenName(name);
		return this;
	}
}
