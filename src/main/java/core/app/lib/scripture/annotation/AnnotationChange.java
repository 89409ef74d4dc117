package core.app.lib.scripture.annotation;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.model.Reference;

/**
 * One annotation added, changed or deleted, to be applied to its chapter's saved file.
 */
public class AnnotationChange
{
	private final AnnotationSet.Action action;
	private final Annotation annotation;

	public AnnotationChange(AnnotationSet.Action action, Annotation annotation)
	{
		this.action = action;
		this.annotation = annotation;
	}

	public AnnotationSet.Action getAction()
	{
		return action;
	}

	public Annotation getAnnotation()
	{
		return annotation;
	}

	/**
	 * Read through the annotation, so the annotation must not be null; the reference names the
	 * chapter whose file changes.
	 */
	public Reference getReference()
	{
		return annotation.getReference();
	}
}
