package org.renvaren.app.android.scripture;

import org.renvaren.sor.lion.R;

/**
 * Holds the R.layout resource IDs for the main application.
 */
public final class LayoutResources {
    /**
     * Other code uses these IDs without importing R.
     */
    public static final int actionbar_editor = R.layout.actionbar_editor;
    public static final int activity_main = R.layout.activity_main;
}
