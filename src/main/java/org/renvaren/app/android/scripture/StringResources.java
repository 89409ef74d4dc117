package org.renvaren.app.android.scripture;

import org.renvaren.sor.lion.R;

/**
 * Holds the R.string resource IDs for the main application.
 */
public final class StringResources {
    public static final int app_name = R.string.app_name;
    public static final int drawer_open = R.string.drawer_open;
    public static final int drawer_close = R.string.drawer_close;
}
