/*
 * Subclass of AnalyticsEventBase with no members; its type alone names the event.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioDuration extends AnalyticsEventBase {
}
