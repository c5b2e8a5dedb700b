/*
 * Shows the navigation menu as an expandable list whose groups are all expanded and cannot be
 * collapsed. The adapter is built by Utility.navigationAdapterFactory, and an optional
 * FragmentListener is told once the list is ready.
 */
package it.seat.tuttocitta.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import it.seat.model.adapter.NavigationAdapter;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.general.BaseFacebookFragment;
import it.seat.tuttocitta.ui.listener.FragmentListener;
import it.seat.utils.Utility;

/**
 * 
 * Il fragment che rappresenta la NAVIGAZIONE (MODALITA' MAPPA).
 */
public class NavigationFragment extends BaseFacebookFragment {

	private ExpandableListView mExListView;
	private NavigationAdapter mNavigationAdapter;
	private FragmentListener mFragmentListener;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout_ attributes are not resolved against the
		// container.
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_navigation, null);
		mExListView = (ExpandableListView) view.findViewById(android.R.id.list);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mNavigationAdapter = Utility.navigationAdapterFactory(getActivity());

		mExListView.setAdapter(mNavigationAdapter);

		expandAllGroup();

		mExListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(final int groupPosition) {
				// Any collapse is undone at once, keeping every group open.
				mExListView.expandGroup(groupPosition);
			}
		});

		// A listener is notified only if setFragmentListener was called before this point.
		if (mFragmentListener != null) {
			mFragmentListener.onActivityCreated();
		}
	}

	public void setFragmentListener(final FragmentListener listener) {
		mFragmentListener = listener;
	}

	/**
	 * Restituisce l'intera listview del navigazione.
	 */
	public ExpandableListView getExpandableListView() {
		return mExListView;
	}

	/**
	 * Expand di ogni gruppo.
	 */
	private void expandAllGroup() {
		// Expands each group the adapter reports, from 0 to getGroupCount() - 1; an empty adapter
		// expands nothing.
		for (int i = 0; i < mNavigationAdapter.getGroupCount(); i++) {
			mExListView.expandGroup(i);
		}
	}
}
