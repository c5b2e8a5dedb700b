/*
 * Shows the user's saved searches in a filterable list and lets them start, save and delete
 * searches. onCreateView binds the views and, on phones, adds an ad banner footer;
 * onActivityCreated then starts a BookmarkLoader, wires the list for taps and long presses, and
 * sets up the search field. onLoadFinished builds a TrovaQuiBookmarkAdapter, shares it with the
 * base class as mAdapter and enables saving, so adding and deleting bookmarks only take effect
 * after loading. Typing filters the list and tapping a row searches it through the inherited
 * triggerSearchIfNecessary. A contextual action bar, tracked in mActionMode and mActionModeIfZero,
 * handles multiple selection and deletion, and onPause writes the list back to shared preferences.
 */
package it.seat.tuttocitta.ui.fragments;

import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdView;

import it.seat.Constants;
import it.seat.model.adapter.TrovaQuiBookmarkAdapter;
import it.seat.model.loadermanager.BookmarkLoader;
import it.seat.tuttocitta.R;
import it.seat.utils.SharedPreferenceManager;
import it.seat.utils.Utility;
import it.seat.widget.checkables.CheckableLinearLayout;

import java.util.List;

/**
 * TrovaQUi Ricerche Salvate fragment.
 */
public class TrovaQuiBookmarksFragment extends TrovaQuiObservableFragment implements LoaderManager.LoaderCallbacks<List<String>>,
		ActionMode.Callback, TextWatcher, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView mBookmarksListView;
	private TrovaQuiBookmarkAdapter mBookmarkAdapter;
	private ToggleButton mTglSave;
	private ToggleButton mTglEditMode;
	private EditText mSearchField;
	private Button mBtnSearch;
	private ViewSwitcher mBookmarkSwitcher;
	private ViewGroup mEmptyListView;
	private TextView mBookmarkTitleAppendix;
	private View mAdagioWrapper;
	/**
	 * Non-null exactly while the contextual action bar is shown: set in onItemLongClick and
	 * cleared in onDestroyActionMode.
	 */
	private ActionMode mActionMode;
	/**
	 * True when the edit toggle opened the action bar with no row checked, so unchecking the last
	 * row does not close it; reset in onDestroyActionMode.
	 */
	private boolean mActionModeIfZero;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_trovaqui_bookmarks, null);

		mTglSave = (ToggleButton) view.findViewById(R.id.tgl_save_as_bookmark);
		mBookmarksListView = (ListView) view.findViewById(R.id.lst_bookmarks);
		mBtnSearch = (Button) view.findViewById(R.id.btn_search);
		mTglEditMode = (ToggleButton) view.findViewById(R.id.tgl_edit_mode);
		mSearchField = (EditText) view.findViewById(R.id.edt_search);
		mBookmarkSwitcher = (ViewSwitcher) view.findViewById(R.id.bookmark_switcher);
		mEmptyListView = (ViewGroup) view.findViewById(R.id.bookmark_guide);
		// The list hides itself and shows this view whenever the adapter is empty, which
		// onListItemCountChange relies on to move the banner.
		mBookmarksListView.setEmptyView(mEmptyListView);
		mBookmarkTitleAppendix = (TextView) view.findViewById(R.id.bookmark_title_appendix);

		addAdagioFooter(inflater);
		return view;
	}

	private void addAdagioFooter(LayoutInflater inflater) {
		// On tablets no footer is made, so mAdView and mAdagioWrapper stay null and
		// onListItemCountChange skips every banner move.
		if (!Utility.isTablet(mBookmarksListView.getContext())) {
			mAdagioWrapper = inflater.inflate(R.layout.include_adagio_banner_tq, mBookmarksListView, false);
			mAdView = (AdView) mAdagioWrapper.findViewById(R.id.adsBanner);
			mBookmarksListView.addFooterView(mAdagioWrapper);
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loader starts first; the search field comes last because it restores text from
		// mTQItem.
		loadBookmarks();
		setupCAB();
		setupSearchField();
	}

	/**
	 * Setup del campo di testo in alto.
	 */
	private void setupSearchField() {
		mTglSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBtnSearch.setText(isChecked ? R.string.trovaqui_search_btn_save : R.string.trovaqui_search_btn);
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(true);
			}
		});

		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;
				// Only the keyboard's search action is consumed; other actions return false and
				// get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(true);
				} else {
					handled = false;
				}
				return handled;
			}
		});

		// restore user text, if present
		if (mTQItem != null) {
			mSearchField.setText(mTQItem.getText());
		}

		// Places the cursor after the restored text rather than at its start.
		if (mSearchField.getText() != null) {
			mSearchField.setSelection(mSearchField.getText().length());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The watcher is attached only while resumed, so the setText in setupSearchField, which
		// runs earlier, neither filters the list nor closes the action bar.
		mSearchField.addTextChangedListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Entries are stored Uri-encoded, so a literal "&" cannot clash with the separator: "pizza
		// & birra" is saved as "pizza%20%26%20birra".
		if (mAdapter != null && mBookmarkAdapter.getBookmarkList() != null) {
			SharedPreferenceManager.set(getActivity(), "bookmarks", TextUtils.join("&",
					mBookmarkAdapter.getBookmarkList()), true);
		}
		mSearchField.removeTextChangedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Finishing runs onDestroyActionMode, which resets the choice mode and flags.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Listener method per il filtro dei bookmarks.
	 */
	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count) {
		// termina l'action bar contestuale
		if (mActionMode != null) {
			// The filter changes which bookmark sits at each position, so checked positions would
			// no longer match the rows shown.
			mActionMode.finish();
		}

		// aggiunge l'appendice al titolo se c'è un testo con cui filtrare
		if (cs.length() > 0) {
			mBookmarkTitleAppendix.setVisibility(View.VISIBLE);
			// The typed text fills the resource's format argument, and the result is rendered as
			// HTML.
			mBookmarkTitleAppendix.setText(Html.fromHtml(getString(R.string.trovaqui_bookmarks_search_title_appendix, cs.toString())));
		} else {
			mBookmarkTitleAppendix.setVisibility(View.GONE);
		}

		// The adapter exists only once onLoadFinished has run.
		if (mBookmarkAdapter != null) {
			mBookmarkAdapter.getFilter().filter(cs);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/*-----------------------------------------------------------------------------
	 * GESTIONE LISTVIEW BOOKMARKS
	 ******************************************************************************/

	/**
	 * Carica i bookmark nella listView
	 */
	private void loadBookmarks() {
		// Shows the switcher's second child until onLoadFinished switches back to child 0.
		mBookmarkSwitcher.setDisplayedChild(1);
		// disabilita lo switch tra ricerca salvata e non
		// questo viene riabilitato successivamente nel callback onLoadFinished del Loader
		mTglSave.setEnabled(false);
		// fa partire il loader per i bookmark
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Esegue la query.
	 * 
	 * @param text
	 *          Termine con cui filtrare i risultati.
	 * @param forceSearch
	 *          True per forzare il caricamento, false altrimenti.
	 */
	private void search(String text, boolean forceSearch, int searchType) {
		// For example, a current item with text "bar", the same text "bar" and forceSearch false
		// give changed = false.
		boolean changed = mTQItem == null || forceSearch || !TextUtils.equals(text, mTQItem.getText());

		// Takes the first item of that section and mutates it, so mTQItem and that entry are the
		// same object.
		mTQItem = Constants.TQSECTION.get("Ricerche Salvate")[0];
		mTQItem.setOptionalColor(searchType);
		mTQItem.setText(text);
		// For the text "pizza" the id becomes "(what)pizza".
		mTQItem.setId(String.format("(what)%s", text));

		Utility.hideKeyboard(mSearchField);
		triggerSearchIfNecessary(mTQItem, changed, true);
	}

	/**
	 * Esegue la query basandosi sul contenuto corrente del campo di testo.
	 * 
	 * @param forceSearch
	 *          True per forzare il caricamento, false altrimenti.
	 */
	private void search(boolean forceSearch) {
		// Empty or whitespace-only input does nothing: no bookmark is saved and no search starts.
		if (mSearchField.getText() == null || mSearchField.getText().toString().trim().isEmpty()) {
			return;
		}

		String text = mSearchField.getText().toString().trim();

		// Se il bottone di salvataggio è in toggle, aggiungi i bookmarks
		if (mTglSave.isChecked()) {
			addBookmark(text);
		}

		// cancella il filtro, se i bookmark sono già caricati
		if (mBookmarkAdapter != null) {
			// Resets the list to its unfiltered contents so the new bookmark is visible.
			mBookmarkAdapter.getFilter().filter("");
		}

		// Typed searches use the tq_altro colour, while tapped bookmarks use tq_tuttieventi.
		search(text, forceSearch, R.color.tq_altro);
	}

	/**
	 * Aggiunge un bookmark alla lista, senza ricaricare tutto.
	 * 
	 * @param text
	 */
	private void addBookmark(String text) {
		// Before the loader finishes there is no adapter, so the text is neither added nor saved
		// in onPause.
		if (mAdapter != null) {
			mAdapter.selectId(text);
			// Stored encoded to match the "&"-joined format written in onPause.
			mBookmarkAdapter.getBookmarkList().add(Uri.encode(text));
			mBookmarkAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rimuove le voci selezionate dai bookmarks.
	 */
	private void deleteBookmarks() {
		List<String> bookmarkList = ((TrovaQuiBookmarkAdapter) mAdapter).getBookmarkList();
		SparseBooleanArray positionList = mBookmarksListView.getCheckedItemPositions();
		boolean change = false;
		// Goes backwards so each removal shifts only indexes already checked. With [a,b,c,d] and
		// positions 1 and 3 checked, removing 3 then 1 leaves [a,c].
		for (int i = bookmarkList.size() - 1; i >= 0; i--) {
			if (positionList.get(i)) {
				change = true;
				bookmarkList.remove(i);
			}
		}

		if (change && mBookmarkAdapter != null) {
			mBookmarkAdapter.notifyDataSetChanged();
		}
	}

	/*-----------------------------------------------------------------------------
	 * Gestione Loader
	 ******************************************************************************/

	@Override
	public Loader<List<String>> onCreateLoader(int id, Bundle args) {
		return new BookmarkLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<List<String>> bookmarkLoader, List<String> bookmarkList) {
		// A result that arrives after the fragment is detached is ignored.
		if (getActivity() != null) {
			mBookmarkAdapter = new TrovaQuiBookmarkAdapter(getActivity(), bookmarkList, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The clicked view carries its row position as an Integer tag.
					int position = (Integer) v.getTag();

					if (mActionMode == null) {
						// Outside the action bar this tap acts like a long press; inside it, it
						// toggles the row and reuses onItemClick to refresh or close the bar.
						onItemLongClick(mBookmarksListView, null, position, position);
					} else {
						mBookmarksListView.setItemChecked(position, !mBookmarksListView.isItemChecked(position));
						onItemClick(mBookmarksListView, null, position, position);
					}
				}
			});

			// Runs on every notifyDataSetChanged, including additions, deletions and filtering, so
			// the banner and edit toggle follow the row count.
			mBookmarkAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					onListItemCountChange();
				}
			});

			mAdapter = mBookmarkAdapter;

			mTglEditMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mTglEditMode.isChecked()) {
						if (mActionMode != null) {
							throw new UnsupportedOperationException("this can't happen!");
						} else {
							// Opening with position -1 checks no row, so the flag keeps the bar
							// open at zero selections.
							mActionModeIfZero = true;
							onItemLongClick(null, null, -1, -1);
							// Forces the rows to rebuild under the new multiple choice mode.
							mBookmarkAdapter.notifyDataSetInvalidated();
						}
					} else {
						// Unchecking the toggle closes the bar; onDestroyActionMode then unchecks
						// the toggle again.
						if (mActionMode != null) {
							mActionMode.finish();
						}
					}
				}
			});

			mBookmarksListView.setAdapter(mBookmarkAdapter);

			// seleziona la ricerca corrente, se presente
			if (mTQItem != null) {
				mBookmarkAdapter.selectId(mTQItem.getText());
			}

			mTglSave.setEnabled(true);
			mBookmarkSwitcher.setDisplayedChild(0);
			// Called directly because the observer fires only on later changes.
			onListItemCountChange();
		}
	}

	// gestisce l'aggiunta del banner al footer e viceversa - solo su phone
	private void onListItemCountChange() {
		// With rows present the banner is a list footer; when the list is empty it is hidden
		// behind its empty view, so the banner moves into that view to stay visible.
		if (mBookmarkAdapter.getCount() > 0) {
			mTglEditMode.setVisibility(View.VISIBLE);
			if (mAdView != null) {
				// The footer count check keeps the banner from being added twice.
				if (mBookmarksListView.getFooterViewsCount() == 0) {
					// The banner is detached from the empty view first, since a view can have only
					// one parent.
					mEmptyListView.removeView(mAdagioWrapper);
					mBookmarksListView.addFooterView(mAdagioWrapper);
				}
			}
		} else {
			mTglEditMode.setVisibility(View.INVISIBLE);
			if (mAdView != null) {
				if (mBookmarksListView.getFooterViewsCount() > 0) {
					mBookmarksListView.removeFooterView(mAdagioWrapper);
					mEmptyListView.addView(mAdagioWrapper);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<String>> listLoader) {
	}

	/*-----------------------------------------------------------------------------
	 * GESTIONE MULTISELEZIONE CON CAB
	 ******************************************************************************/

	private void setupCAB() {
		mBookmarksListView.setOnItemLongClickListener(this);
		mBookmarksListView.setOnItemClickListener(this);
		mBookmarksListView.setItemsCanFocus(false);
		// Plain taps search until a long press switches to multiple choice.
		mBookmarksListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int itemPosition, long itemId) {
		if (mActionMode != null) {
			// se non ci sono più bookmark selezionati nella cab, cancella tutta la cab
			if (mBookmarksListView.getCheckedItemIds().length == 0 && !mActionModeIfZero) {
				mActionMode.finish();
			} else {
				mActionMode.invalidate();
			}
		} else if (itemPosition < mBookmarkAdapter.getCount()) {
			// se si clicca un elemento normalmente, fai partire la ricerca nella tab
			// successiva; the banner footer row, past the bookmarks, starts none
			String bookmark = mBookmarkAdapter.getItem(itemPosition);
			search(bookmark, false, R.color.tq_tuttieventi);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View itemView, int itemPosition, long itemId) {
		// A long press while the bar is active is ignored.
		if (mActionMode != null) {
			return false;
		}
		mBookmarksListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (itemPosition > -1) {
			mBookmarksListView.setItemChecked(itemPosition, true);
		}

		mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(this); // show CAB

		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Keeps the edit toggle in step when the bar is opened by a long press.
		mTglEditMode.setChecked(true);

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.activity_trovaqui_cab, menu);

		updateActionMode(mode);

		return true;
	}

	private void updateActionMode(ActionMode mode) {
		// The title is the number of checked rows, for example "2".
		mode.setTitle(mBookmarksListView.getCheckedItemIds().length + "");
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		updateActionMode(mode);

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.menu_delete_bookmarks:
			deleteBookmarks();
			// Finishing after the delete runs onDestroyActionMode, which clears the checked
			// positions that deleteBookmarks has just used.
			mode.finish();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Besides clearing the stored choices, each visible row between the headers and the footer
		// is unchecked directly. For example, 6 children with 1 footer reset children 0 to 4.
		mBookmarksListView.clearChoices(); // remove all checked items
		int count = mBookmarksListView.getChildCount() - mBookmarksListView.getFooterViewsCount();
		for (int i = mBookmarksListView.getHeaderViewsCount(); i < count; i++) {
			((CheckableLinearLayout) mBookmarksListView.getChildAt(i)).setChecked(false);
		}

		// Back to plain taps, and the adapter redraws the rows without check marks.
		mBookmarksListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mBookmarkAdapter.notifyDataSetChanged();
		mActionMode = null;
		mActionModeIfZero = false;
		mTglEditMode.setChecked(false);
	}

}
