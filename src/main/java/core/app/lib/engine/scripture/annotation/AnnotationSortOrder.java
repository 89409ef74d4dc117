/*
 * The two ways annotations can be sorted: by reference or date.
 */
package core.app.lib.engine.scripture.annotation;

public enum AnnotationSortOrder
{
	REFERENCE,
	DATE
}
