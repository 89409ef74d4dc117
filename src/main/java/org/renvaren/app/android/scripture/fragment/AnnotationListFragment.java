package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationSortOrder;
import core.app.lib.engine.scripture.annotation.AnnotationType;

/**
 * The bookmarks, notes or highlights (J7; the list itself comes with that job).
 */
public class AnnotationListFragment extends BaseFragment
{
	public interface Listener
	{
		void editNote(Annotation annotation);

		void onNoteSelected(Annotation annotation);
	}

	public static AnnotationListFragment newInstance(AnnotationType type)
	{
		AnnotationListFragment fragment = new AnnotationListFragment();
		Bundle args = new Bundle();
		args.putString("type", type.name());
		fragment.setArguments(args);
		return fragment;
	}

	public void share()
	{
	}

	public void sort(AnnotationSortOrder order)
	{
	}
}
