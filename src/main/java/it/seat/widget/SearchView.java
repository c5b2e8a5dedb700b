/*
 * Search widget for the action bar, built from its own inflated layout, with a text field that
 * offers suggestions, a close button and a speech button. While the field is empty the speech area
 * shows and the close button hides; typing reverses both. Pressing the keyboard's search key with
 * non-blank text passes the trimmed query to the submit listener. The speech button launches a
 * recognizer, which sends its result to the component set with setSearchableComponent as a search
 * intent. Expanding and collapsing the action view focus or clear the field and notify the status
 * listener, if one is set.
 */
package it.seat.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.seat.model.adapter.AutoCompleteAdapter;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.utils.Utility;
import it.seat.utils.ViewCreator;
import it.seat.widget.listener.OnSearchViewStatus;
import it.seat.widget.listener.OnSearchViewTextSubmit;

public class SearchView extends LinearLayout implements CollapsibleActionView {
    private LocationAutoComplete txtAutoComplete;
    private ImageButton btnClose;
    private ImageButton btnSpeech;
    private ImageButton btnChoose;
    private LinearLayout linearSpeech;

    private Intent mVoiceAppSearchIntent;
    /**
     * Target of the search intent the recognizer fires with its result. Until
     * setSearchableComponent is called it is null, so that intent has no explicit component and
     * the calling-package extra is null.
     */
    private ComponentName mSearchActivity;

    /**
     * Bound to the main looper, so the text update posted by setText(String, boolean, boolean)
     * runs later on the UI thread, after the current event.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Computed once in init. enableVoiceRecognizer reads it, so the speech area is not shown when
     * no activity resolves the recognizer intent.
     */
    private boolean mVoiceIsPresent;
    private OnSearchViewTextSubmit mSearchViewTextListener;
    private OnSearchViewStatus mSearchViewStatusListener;

    public SearchView(Context context) {
        // Both constructors end in the two-argument one, so init runs once per instance.
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.actionbar_searchview, this, true);

        txtAutoComplete = (LocationAutoComplete) findViewById(R.id.searchview_search_src_text);
        btnClose = (ImageButton) findViewById(R.id.searchview_search_close_btn);
        btnSpeech = (ImageButton) findViewById(R.id.searchview_search_voice_btn);
        btnChoose = (ImageButton) findViewById(R.id.searchview_search_other_btn);
        linearSpeech = (LinearLayout) findViewById(R.id.searchview_search_submit_area);

        btnChoose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is cast to Activity, so this view must be created with an Activity
                // context or the click throws ClassCastException.
                ViewCreator.createDialogAlternativeChoice((Activity)getContext(), MainActivity.class).show();
            }
        });

        txtAutoComplete.setKeyboardAutoOpen(true);

        mVoiceAppSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mVoiceAppSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent must exist before this call, because hasVoiceRecognizer returns false for a
        // null intent. The result then decides the initial speech-area visibility.
        mVoiceIsPresent = hasVoiceRecognizer();
        enableVoiceRecognizer();
        initListener();
    }

    /**
     * Asks the package manager for a default-matching activity for the speech intent. A null
     * resolution means none is available.
     */
    private boolean hasVoiceRecognizer() {
        if (mVoiceAppSearchIntent != null) {
            ResolveInfo ri = getContext().getPackageManager().resolveActivity(
                    mVoiceAppSearchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null;
        }

        return false;
    }

    private void initListener() {
        txtAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // An empty field shows the speech area (only if a recognizer exists) and hides
                // close. Any text, even a single space, hides speech and shows close.
                if (s.length() == 0) {
                    enableVoiceRecognizer();
                    disableCloseButton();
                } else {
                    disableVoiceRecognizer();
                    enableCloseButton();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Do nothing
            }
        });

        btnSpeech.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoice();
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires onTextChanged with length 0, which hides this button and restores
                // the speech area. Focus and keyboard then return for new input.
                txtAutoComplete.setText("");
                txtAutoComplete.requestFocus();
                Utility.showKeyboard(view);
            }
        });

        txtAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeActionId, KeyEvent keyEvent) {
                return onImeAction(textView, imeActionId);
            }
        });
    }

    /**
     * Only the search action with non-blank trimmed text is consumed. For example, "  pizza "
     * submits "pizza" and returns true. Text of "   ", or any other action, returns false so
     * default editor handling continues. True is returned even when no listener is set.
     */
    private boolean onImeAction(TextView textView, int actionId) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = textView.getText().toString().trim();

            if (!query.equals("")) {
                if (mSearchViewTextListener != null)
                    mSearchViewTextListener.onSearchSubmit(query);

                return true;
            }
        }

        return false;
    }

    private void startVoice() {
        final Intent voiceIntent = createVoiceAppSearchIntent(mVoiceAppSearchIntent);
        // FLAG_ACTIVITY_NEW_TASK, added in init, lets this start from a context that is not an
        // Activity.
        getContext().startActivity(voiceIntent);
    }

    /**
     * Builds the recognizer request: free-form language model, one result, and a one-shot
     * PendingIntent wrapping an ACTION_SEARCH intent aimed at mSearchActivity. The recognizer then
     * delivers its result to that activity, not back to this view. Prompt and language are put as
     * null extras.
     */
    private Intent createVoiceAppSearchIntent(Intent baseIntent) {
        final Intent voiceSearchIntent = new Intent(Intent.ACTION_SEARCH);
        voiceSearchIntent.setComponent(mSearchActivity);

        // pending intent used by the recognizer to report results to the searchable activity
        final PendingIntent pending = PendingIntent.getActivity(getContext(), 0, voiceSearchIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // create the necessary intent to set up a search-and-forward operation
        // in the voice search system
        final Bundle queryExtras = new Bundle();

        // The base intent is copied, so the extras added below do not pile up on the shared
        // mVoiceAppSearchIntent across launches.
        final Intent voiceIntent = new Intent(baseIntent);
        final String languageModel = RecognizerIntent.LANGUAGE_MODEL_FREE_FORM;
        final String prompt = null;
        final String language = null;
        final int maxResults = 1;

        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        // flattenToShortString gives the component in package/class form. It is null when no
        // searchable component has been set.
        voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                mSearchActivity == null ? null : mSearchActivity.flattenToShortString());
        // Provide the PendingIntent we've just created.
        voiceIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pending);
        // An empty bundle is supplied as the extras for the results PendingIntent.
        voiceIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, queryExtras);

        return voiceIntent;
    }

    private void enableCloseButton() {
        btnClose.setVisibility(View.VISIBLE);
    }

    private void disableCloseButton() {
        btnClose.setVisibility(View.GONE);
    }

    /**
     * Shows the speech area only when a recognizer was found. disableVoiceRecognizer hides it with
     * no such check.
     */
    private void enableVoiceRecognizer() {
        if (mVoiceIsPresent)
            linearSpeech.setVisibility(View.VISIBLE);
    }

    private void disableVoiceRecognizer() {
        linearSpeech.setVisibility(View.GONE);
    }

    public void setSearchableComponent(ComponentName component) {
        mSearchActivity = component;
    }

    public void setOnSearchViewTextSubmit(OnSearchViewTextSubmit listener) {
        mSearchViewTextListener = listener;
    }

    /**
     * Returns an empty string while the field is in current-position mode; otherwise it returns
     * the field's getTrueText.
     */
    public String getText() {
        return txtAutoComplete.isCurrPositionEnabled() ? "" : txtAutoComplete.getTrueText();
    }

    /**
     * The cursor is placed after the last character. text must not be null, since its length is
     * read.
     */
    public void setText(String text) {
        txtAutoComplete.setFocusable(true);
        txtAutoComplete.setText(text);
        txtAutoComplete.setSelection(text.length());
    }

    public void setCurrPositionMode() {
        txtAutoComplete.enableCurrPositionMode();
    }

    /**
     * When disableFilter is true and an adapter is set, the adapter is cast to AutoCompleteAdapter
     * and its filter lock is enabled. If shouldHideKeyboard is also true, the keyboard is hidden
     * and the text change is posted to the main handler. Every other combination ends in
     * setText(text).
     */
    public void setText(final String text, boolean disableFilter, boolean shouldHideKeyboard) {
        if (disableFilter) {
            if (txtAutoComplete.getAdapter() != null) {
                ((AutoCompleteAdapter) txtAutoComplete.getAdapter()).enableFilterLock();

                if (shouldHideKeyboard) {
                    Utility.hideKeyboard(txtAutoComplete);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The field is made non-focusable while the text is set and focus is
                            // cleared. Then both focus flags are turned back on so a later tap can
                            // focus it again.
                            txtAutoComplete.setFocusable(false);
                            txtAutoComplete.setText(text);
                            txtAutoComplete.setSelection(text.length());

                            txtAutoComplete.clearFocus();
                            txtAutoComplete.setFocusable(true);
                            txtAutoComplete.setFocusableInTouchMode(true);
                        }
                    });
                } else {
                    setText(text);
                }
            } else {
                setText(text);
            }
        } else {
            setText(text);
        }
    }

    public void setOnSuggestionItemClick(AdapterView.OnItemClickListener listener) {
        txtAutoComplete.setOnItemClickListener(listener);
    }

    public void setOnSearchViewStatus(OnSearchViewStatus listener) {
        mSearchViewStatusListener = listener;
    }

    /**
     * The bound requires an adapter that is both a ListAdapter and Filterable. setText(String,
     * boolean, boolean) also casts it to AutoCompleteAdapter, so another adapter type throws
     * there.
     */
    public <T extends ListAdapter & Filterable> void setSuggestionAdapter(T adapter) {
        txtAutoComplete.setAdapter(adapter);
    }

    @Override
    public void onActionViewExpanded() {
        enableVoiceRecognizer();
        txtAutoComplete.setFocusableInTouchMode(true);
        txtAutoComplete.requestFocusFromTouch();
        txtAutoComplete.requestFocus();

        Utility.showKeyboard(txtAutoComplete);

        if (mSearchViewStatusListener != null)
            mSearchViewStatusListener.onExpandSearchView();
    }

    @Override
    public void onActionViewCollapsed() {
        disableVoiceRecognizer();
        txtAutoComplete.setText("");
        disableCloseButton();

        if (mSearchViewStatusListener != null)
            mSearchViewStatusListener.onCollapseSearchView();
    }

    /**
     * Delegates to the inner field's requestFocus(boolean). The SearchView itself does not request
     * focus.
     */
    public void requestFocus(boolean focus) {
        txtAutoComplete.requestFocus(focus);
    }
}
