package core.app.lib.engine.common.output;

/**
 * Where built HTML is shown.
 */
public enum OutputTarget
{
	/**
	 * AnnotationHtmlBuilder builds its titles with this target.
	 */
	APP
}
