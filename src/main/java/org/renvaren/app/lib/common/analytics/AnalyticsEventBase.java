/*
 * Serializable analytics event holding string attributes and integer metrics, filled by chained
 * with-calls that return the same instance.
 */
package org.renvaren.app.lib.common.analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventBase implements Serializable {
	private final HashMap<String,String> mAttributes = new HashMap<String, String>();
	private final HashMap<String,Integer> mMetrics = new HashMap<String, Integer>();
	
	public AnalyticsEventBase(){
	}

	public AnalyticsEventBase withAttribute(String key, String value) {
		mAttributes.put(key, value);
		return this;
	}
	
	public AnalyticsEventBase withMetric(String key, int value) {
		// A repeated key overwrites the earlier value.
		mMetrics.put(key, new Integer(value));
		return this;
	}

	/**
	 * Returns the live map, so changes by callers alter the event itself.
	 */
	public Map<String, String> getAttributes() {
		return mAttributes;
	}
}
