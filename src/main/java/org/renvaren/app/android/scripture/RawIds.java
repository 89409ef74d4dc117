/*
 * Fixed int constants, one for each silence clip, referred to by these names.
 */
package org.renvaren.app.android.scripture;

public final class RawIds {
    public static final int silence_10sec = 2131689472;
    public static final int silence_1min = 2131689473;
}
