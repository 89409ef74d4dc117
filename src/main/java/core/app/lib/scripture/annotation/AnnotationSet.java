package core.app.lib.scripture.annotation;

import core.app.lib.engine.scripture.annotation.Annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations of one chapter, or of every chapter when merged for a list.
 */
public class AnnotationSet
{
	public enum Action
	{
		ADD,
		UPDATE,
		DELETE
	}

	private final List<Annotation> annotations = new ArrayList<>();

	public List<Annotation> getAnnotations()
	{
		return annotations;
	}

	public boolean isEmpty()
	{
		return annotations.isEmpty();
	}

	/**
	 * Adding or updating replaces an annotation of the same type on the same place; deleting
	 * removes it.
	 */
	public void apply(Action action, Annotation annotation)
	{
		// Only the first match is removed, so while every change goes through here the set keeps
		// one annotation per place.
		for (int i = 0; i < annotations.size(); i++) {
			if (annotations.get(i).isSameAs(annotation)) {
				annotations.remove(i);
				break;
			}
		}
		// UPDATE acts as ADD: it adds even when nothing matched, and DELETE of an absent
		// annotation does nothing.
		if (action != Action.DELETE) {
			annotations.add(annotation);
		}
	}
}
