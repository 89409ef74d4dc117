/*
 * Adds no members to AnalyticsEventBase; the class type is the only difference.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareContent extends AnalyticsEventBase {
}
