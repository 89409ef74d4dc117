package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventScreenView extends AnalyticsEventBase {
	private String screenName = "";

	public void setScreenName(String name) {
		screenName = name;
	}

	public String getScreenName() {
		return screenName;
	}

	/**
	 * Returns the subtype so chained calls keep the screen-view type.
	 */
	public AnalyticsEventScreenView withScreenName(String name) {
		this.setScreenName(name);
		return this;
	}
}
