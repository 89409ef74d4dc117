/*
 * Fixed int constants, one for each menu, referred to by these names.
 */
package org.renvaren.app.android.scripture;

public final class MenuIds {
    public static final int actionbar_menu = 2131492864;
    public static final int drawer_menu = 2131492865;
}
