package core.app.android.common;

import app.common.lib.android.resources.JsInterface;

/**
 * Base of the builders of a WebView's script interface.
 */
public abstract class JsInterfaceBuilder implements JsInterface
{
}
