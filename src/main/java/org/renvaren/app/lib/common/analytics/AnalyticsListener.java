/*
 * Callback contract driven by AnalyticsDispatcher: one method per event kind, each taking its
 * typed event, plus argument-less start and stop calls. Callbacks arrive only while the
 * dispatcher's gate is open.
 */
package org.renvaren.app.lib.common.analytics;

public interface AnalyticsListener {
    public void onStart();
    public void onScreenView(AnalyticsEventScreenView event);
    public void onRegisterUser(AnalyticsEventRegisterUser event);
    public void onShareApp(AnalyticsEventShareApp event);
    public void onAudioPlay(AnalyticsEventAudioPlay event);
    public void onAddUser(AnalyticsEventAddUser event);
    public void onShareContent(AnalyticsEventShareContent event);
    public void onStop();
    public void onAudioDuration(AnalyticsEventAudioDuration event);
}
