package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import core.app.lib.engine.scripture.contents.ContentsItem;
import core.app.lib.engine.scripture.contents.ContentsPage;

/**
 * A contents (home) page: its items, one a line. An item opens another page here or its
 * reference through the activity; either way the page left is pushed on the contents history.
 */
public class ContentsFragment extends BaseFragment
{
	public interface Listener
	{
		void onContentsShown();

		void onContentsItemSelected(ContentsItem item);
	}

	private ContentsPage page;
	private LinearLayout itemsView;

	public static ContentsFragment newInstance(String pageId)
	{
		ContentsFragment fragment = new ContentsFragment();
		Bundle args = new Bundle();
		// Despite the key's name, it holds a page id; showPage rewrites it.
		args.putString("collection-id", pageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView scrollView = new ScrollView(requireContext());
		itemsView = new LinearLayout(requireContext());
		itemsView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(itemsView);
		showPage(requireArguments().getString("collection-id"));
		return scrollView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((Listener) getActivity()).onContentsShown();
	}

	/**
	 * The page shown; null until the contents pages are shown.
	 */
	public ContentsPage getPage()
	{
		return page;
	}

	/**
	 * Shows the page the contents history was left from.
	 */
	public void goBack()
	{
		// The id is one pushed by onItemClicked.
		showPage(getScriptureApplication().popContentsHistory());
		((Listener) getActivity()).onContentsShown();
	}

	public void onSettingsChanged()
	{
		updateFontSize();
	}

	public void updateFontSize()
	{
		// Call this only after onCreateView. Every child is a TextView made by showPage.
		for (int i = 0; i < itemsView.getChildCount(); i++) {
			((TextView) itemsView.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP,
					getLibrary().getConfig().getContentsFontSize());
		}
	}

	private void showPage(String id)
	{
		page = getLibrary().getContents().getPage(id);
		// A page shown again from the back stack is the one left, not the first one
		requireArguments().putString("collection-id", id);
		itemsView.removeAllViews();
		// 12 dp of padding, which is 24 px at density 2.
		int padding = Math.round(12 * getResources().getDisplayMetrics().density);
		for (ContentsItem item : page.getItems()) {
			TextView view = new TextView(requireContext());
			view.setText(item.getTitle());
			view.setPadding(padding, padding, padding, padding);
			view.setOnClickListener(v -> onItemClicked(item));
			itemsView.addView(view);
		}
		updateFontSize();
	}

	private void onItemClicked(ContentsItem item)
	{
		// The page is pushed before either branch, so goBack returns here from a linked page and
		// from a reference alike.
		getScriptureApplication().pushContentsHistory(page.getId());
		// An empty link page id marks an item that the activity handles.
		if (item.getLinkPageId().isEmpty()) {
			((Listener) getActivity()).onContentsItemSelected(item);
		} else {
			showPage(item.getLinkPageId());
			((Listener) getActivity()).onContentsShown();
		}
	}
}
