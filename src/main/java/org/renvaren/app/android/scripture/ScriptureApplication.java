/*
 * Application-wide hub of the reader that creates the shared objects and hands them out through
 * getters. onCreate builds the text document, message bus, task handler, reader state, controller
 * and contents history. The page loader, media controller and audio manager are instead built on
 * first request and then reused. The contents history works as a stack, pushing and popping at
 * index 0. The analytics dispatcher reads the enabled setting, reader state and listener list each
 * time it is asked, so changes made after construction reach it.
 */
package org.renvaren.app.android.scripture;

import app.common.lib.android.resources.JsInterface;
import app.common.lib.android.resources.LoaderFactory;
import app.common.lib.android.resources.MessageBus;
import app.common.lib.android.resources.ResourceApplication;
import app.common.lib.android.resources.TaskHandler;
import app.common.lib.android.resources.adapter.AppAdapter;
import app.common.lib.core.model.text.TextDocument;
import core.app.android.common.LayoutState;
import org.renvaren.app.android.scripture.audio.AudioManager;
import org.renvaren.app.android.scripture.audio.MediaController;
import org.renvaren.app.android.scripture.reader.ReaderAdapter;
import org.renvaren.app.android.scripture.settings.ReaderController;
import app.reader.core.lib.common.state.ReaderState;
import org.renvaren.app.lib.common.analytics.AnalyticsDispatcher;
import org.renvaren.app.lib.common.analytics.AnalyticsListener;
import org.renvaren.app.lib.common.analytics.AnalyticsServiceListener;

import java.util.ArrayList;
import java.util.List;

public abstract class ScriptureApplication extends ResourceApplication {
    // Newest entries are kept at the front
    private List<String>  history;
    private MessageBus    messageBus = null;
    private TaskHandler   taskHandler = null;
    private TextDocument  textDocument = null;
    private ReaderState   readerState;
    private ReaderController controller = null;
    /**
     * Built lazily by getPageLoader; the same instance also serves as the loader factory.
     */
    private DataManager   pageLoader = null;
    private MediaController mediaController = null;
    private AudioManager  audioManager = null;
    private final LayoutState layoutState = new LayoutState();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();
    /**
     * Created during construction, before onCreate sets readerState. It reads the fields at call
     * time rather than copying them, so it sees the state created later.
     */
    private final AnalyticsDispatcher analytics = new AnalyticsDispatcher() {
        @Override
        protected boolean isEnabled() {
            return getAppConfig().getAnalyticsSettings().isEnabled();
        }

        @Override
        protected ReaderState getState() {
            return readerState;
        }

        @Override
        public Iterable<AnalyticsListener> getListeners() {
            // Returns the live list, so a listener added later by getAnalytics is seen here.
            return analyticsListeners;
        }
    };

    public boolean hasContentsHistory() {
        return (history != null) && (!history.isEmpty());
    }

    /**
     * Returns "" when the history is missing or empty; otherwise removes and returns the front
     * entry. Example: after pushing "a" then "b", the first pop returns "b" and the next returns
     * "a".
     */
    public String popContentsHistory() {
        String bookmark = "";

        if (hasContentsHistory()) {
            bookmark = history.get(0);
            history.remove(0);
        }
        return bookmark;
    }

    /**
     * Requires onCreate to have run, since history is used here without a null check.
     */
    public void pushContentsHistory(String bookmark) {
        history.add(0, bookmark);
    }

    public void clearContentsHistory() {
        if (history != null) {
            history.clear();
        }
    }

    public ReaderState getReaderState() {
        return readerState;
    }

    public ReaderController getController() {
        return controller;
    }

    public JsInterface createJsInterface() {
        return new ReaderJsInterfaceBuilder();
    }

    @Override
    protected AppAdapter createAdapter() {
        return new ReaderAdapter(this, textDocument);
    }

    public TextDocument getTextDocument() {
        return textDocument;
    }

    public DataManager getPageLoader() {
        // Creates a single DataManager on first call; getLoaderFactory returns this same object.
        if (pageLoader == null) {
            pageLoader = new DataManager(this);
        }
        return pageLoader;
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public void onCreate() {
        // The base class setup runs first; the document is then passed to it through setDocument
        // before the other components are built.
        super.onCreate();
        textDocument = new TextDocument("");
        setDocument(textDocument);
        messageBus = new MessageBus(this);
        // The task handler receives the app config when it is constructed.
        taskHandler = new TaskHandler(getAppConfig());
        readerState = new ReaderState();
        controller = new ReaderController(this);
        // history is created last. hasContentsHistory, popContentsHistory and clearContentsHistory
        // all handle null, so they still work before this point.
        history = new ArrayList<>();
    }

    @Override
    public LoaderFactory getLoaderFactory() {
        return getPageLoader();
    }

    @Override
    public TaskHandler getTaskHandler() {
        return taskHandler;
    }

    /**
     * While the configuration enables analytics, the analytics service listens (registered once).
     */
    public AnalyticsDispatcher getAnalytics() {
        // Adds a listener only while the list is empty, so repeated calls register it once. If
        // analytics is off at first, the listener is added on the first call after it is turned
        // on. It is never removed; the dispatcher's isEnabled check covers a later switch-off.
        if (analyticsListeners.isEmpty() && getAppConfig().getAnalyticsSettings().isEnabled()) {
            analyticsListeners.add(new AnalyticsServiceListener());
        }
        return analytics;
    }

    public LayoutState getLayoutState() {
        return layoutState;
    }

    /**
     * The configuration's "navigation-bar" feature puts book and chapter in a bottom bar instead
     * of the title bar's selectors.
     */
    public boolean usesNavigationBar() {
        return getAppConfig().hasFeature("navigation-bar");
    }

    public MediaController getMediaController() {
        if (mediaController == null) {
            mediaController = new MediaController(this);
        }
        return mediaController;
    }

    public AudioManager getAudioManager() {
        if (audioManager == null) {
            // Going through getMediaController makes the audio manager share the single media
            // controller, creating it first if needed.
            audioManager = new AudioManager(this, getMediaController());
        }
        return audioManager;
    }
}
