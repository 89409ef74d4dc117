/*
 * Subclasses ScriptureActivity unchanged, inheriting all of its behaviour.
 */
package org.renvaren.sor.lion;

import org.renvaren.app.android.scripture.ScriptureActivity;

public class AppMainActivity extends ScriptureActivity {
}
