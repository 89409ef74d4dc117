package org.renvaren.app.android.scripture;

import org.renvaren.sor.lion.R;

/**
 * Holds the R.attr resource IDs the main application resolves from its theme.
 */
public final class AttributeResources {
    /**
     * Other code uses this ID without importing R.
     */
    public static final int selectableItemBackground = R.attr.selectableItemBackground;
}
