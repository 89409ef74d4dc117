/*
 * Application subclass whose only addition is the launcher icon resource it reports.
 */
package org.renvaren.sor.lion;

import org.renvaren.app.android.scripture.ScriptureApplication;

public class AppApplication extends ScriptureApplication {
    @Override
    public int getLauncherIconId() {
        return R.mipmap.ic_launcher;
    }
}
