/*
 * Subclasses ReaderApplication unchanged, adding no members of its own.
 */
package org.renvaren.sor.lion;

import app.reader.core.android.common.ReaderApplication;

public class AppImageViewerActivity extends ReaderApplication {
}
