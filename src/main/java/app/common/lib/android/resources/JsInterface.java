package app.common.lib.android.resources;

/**
 * Makes the object a page's script calls into.
 */
public interface JsInterface
{
}
