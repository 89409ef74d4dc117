/*
 * An AnalyticsEventBase subclass with no members; only its type identifies the event.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventRegisterUser extends AnalyticsEventBase {
}
