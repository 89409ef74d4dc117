package app.common.lib.android.resources;

/**
 * What loads the app's content for the application (the data manager).
 */
public interface LoaderFactory
{
}
