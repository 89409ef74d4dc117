/*
 * Fans analytics events out to listeners, but only while the subclass reports analytics enabled
 * and its reader state active. Subclasses supply the enabled flag, the state and the listener
 * collection. Each notify method checks that gate once, then calls the matching callback on every
 * listener in iteration order, passing the same event object through. When the gate is closed the
 * event is simply dropped; nothing is stored or retried.
 */
package org.renvaren.app.lib.common.analytics;

import app.reader.core.lib.common.state.ReaderState;

public abstract class AnalyticsDispatcher {
    protected abstract boolean isEnabled();
    protected abstract ReaderState getState();
    /**
     * Read fresh on every notify call; if one listener throws, the loop stops and the listeners
     * after it miss that event.
     */
    public abstract Iterable<AnalyticsListener> getListeners();

    /**
     * isEnabled is checked first, so getState is not called at all while analytics is off.
     */
    private boolean isReady(){
        return (isEnabled() && getState().isActive());
    }

    public void notifyStart(){
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onStart();
            }
        }
    }

    public void notifyStop(){
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onStop();
            }
        }
    }

    public void notifyAddUser(AnalyticsEventAddUser event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onAddUser(event);
            }
        }
    }

    public void notifyAudioDuration(AnalyticsEventAudioDuration event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onAudioDuration(event);
            }
        }
    }

    public void notifyAudioPlay(AnalyticsEventAudioPlay event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onAudioPlay(event);
            }
        }
    }

    public void notifyRegisterUser(AnalyticsEventRegisterUser event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onRegisterUser(event);
            }
        }
    }

    /**
     * The same event instance reaches each listener, so attributes one listener adds with
     * withAttribute are seen by the listeners after it.
     */
    public void notifyScreenView(AnalyticsEventScreenView event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onScreenView(event);
            }
        }
    }

    public void notifyShareApp(AnalyticsEventShareApp event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onShareApp(event);
            }
        }
    }

    public void notifyShareContent(AnalyticsEventShareContent event) {
        if(isReady()) {
            for (AnalyticsListener listener : this.getListeners()) {
                listener.onShareContent(event);
            }
        }
    }
}
