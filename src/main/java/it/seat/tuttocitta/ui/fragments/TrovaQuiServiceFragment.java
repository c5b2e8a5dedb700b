/*
 * Shows a titled grid of the services in category mKey, and tapping an item searches for it
 * through triggerSearchIfNecessary. On phones an ad banner is added as the grid footer and becomes
 * the inherited mAdView; on tablets there is none, so the base class's banner calls do nothing.
 * The adapter receives the current selection's id, or an empty string, to mark the selected entry.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import it.seat.model.adapter.TrovaQuiServiceAdapter;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.R;
import it.seat.utils.Utility;
import it.seat.widget.GridViewWithHeaderAndFooter;

public class TrovaQuiServiceFragment extends TrovaQuiObservableFragment {

    private TextView txtTitle;
	private GridViewWithHeaderAndFooter gridService;

    private TrovaQuiServiceAdapter mServiceAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_trovaqui_service, container, false);
        txtTitle = (TextView) view.findViewById(R.id.trovaqui_service_title);
        gridService = (GridViewWithHeaderAndFooter)	view.findViewById(R.id.trovaqui_service_grid);

        addAdagioFooter(inflater);

		return view;
	}

    private void addAdagioFooter(LayoutInflater inflater) {
        // The banner footer is added only on non-tablet devices; on tablets mAdView stays null.
        if(!Utility.isTablet(gridService.getContext())) {
            View v = inflater.inflate(R.layout.include_adagio_banner_tq, gridService, false);
            mAdView = (AdView) v.findViewById(R.id.adsBanner);
            gridService.addFooterView(v);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count is re-read from resources because the grid is kept across a
		// configuration change rather than rebuilt.
		gridService.setNumColumns(getResources().getInteger(R.integer.tq_service_grid_columns));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		txtTitle.setText(mKey);

        // An empty string is passed when there is no selection or its id is empty, so no entry is
        // marked.
        String s = "";
        if (mTQItem != null && !TextUtils.isEmpty(mTQItem.getId())) {
            s = mTQItem.getId();
        }
        // Storing the adapter in the inherited field lets SEARCHEVENT notifications clear this
        // grid's highlight.
        mAdapter = mServiceAdapter = new TrovaQuiServiceAdapter(getActivity(), mKey, s);
		gridService.setAdapter(mServiceAdapter);
		gridService.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				TrovaQuiItem item = (TrovaQuiItem) mServiceAdapter.getItem(position);
                triggerSearchIfNecessary(item, false, true);
			}

		});
		
		Bundle args = getArguments();
		if (args != null && mTQItem != null) {
			// The grid scrolls to the "Position" argument, defaulting to 0, only when a selection
			// was passed in.
			int position = args.getInt("Position", 0);
			gridService.setSelection(position);
		}
	}
}
