/*
 * Keeps the active UI language as a lowercase code, "it" or "en", loaded from and saved to shared
 * preferences under PREFS_LANG. It mirrors that code in an options menu with an Italian item, an
 * English item and a toggle item whose title follows the checked item. getLang and setContext load
 * the stored code on first use, setLang and the menu handlers change it, and getLocale maps it to
 * a Locale. The instance from getInstance has no context until setContext is called, and
 * preference access needs one.
 */
package it.seat.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import it.seat.tuttocitta.R;

import java.util.Locale;

public class LangManager {

	private Context mContext;
    private String mLang;

    private static LangManager _instance;

    public LangManager() {}

	public LangManager(Context ctx) {
        mContext = ctx;
	}

    public static LangManager getInstance() {
        if(_instance == null)
            _instance = new LangManager();

        return _instance;
    }

	/**
	 * setLang checks the item for the active language and then refreshes the toggle title.
	 */
	public void onCreateOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_lang_eng).setTitle(Locale.ITALY.getLanguage().toUpperCase());
        menu.findItem(R.id.menu_lang_ita).setTitle(Locale.ENGLISH.getLanguage().toUpperCase());

		// get active language
		setLang(menu, getLang());

		// set toggle menu principale
		checkLangOptionsMenu(menu);
	}

	/**
	 * Returns false for any item other than the three language items so the caller can handle it;
	 * the Italian and English items only mark themselves checked.
	 */
	public boolean onOptionsItemSelected(final Fragment fragment, Menu menu, MenuItem item) {
		boolean allowed = true;
		switch (item.getItemId()) {
		case R.id.menu_lang_toggle:
			toggleLanguage(fragment, menu, item);
			break;
		case R.id.menu_lang_ita:
			// segnare ita come check
			if (!item.isChecked())
				item.setChecked(true);
			break;
		case R.id.menu_lang_eng:
			// segnare eng come check
			if (!item.isChecked())
				item.setChecked(true);
			break;
		default:
			allowed = false;
		}
		return allowed;
	}

	public void checkSetUserLanguagePreference() {
        /**
         * Imposta l'impostazione di lingua dell'utente.
         * Controlla in SharedPreferences e setta la lingua sulla corrispondente (usando la lingua del telefono per determinare)
         */

        // check if language is in SharedPreferences
		mLang = SharedPreferenceManager.get(mContext, "PREFS_LANG", true);

        // if language is not set then is set according to device preference
		if (mLang == null || mLang.isEmpty()) {
            // With no stored value, a device language of "it" selects Italian and any other device
            // language selects English. The choice is saved, so later calls read it from
            // preferences.
            if( Locale.getDefault().getLanguage().equals( Locale.ITALY.getLanguage() ) ){
                mLang = Locale.ITALY.getLanguage().toLowerCase();
            }
            else {
                mLang = Locale.ENGLISH.getLanguage().toLowerCase();
            }
			SharedPreferenceManager.set(mContext, "PREFS_LANG", mLang, true);
		}
	}

	private void toggleLanguage(final Fragment fragment, Menu menu, MenuItem item) {
		// get id della lingua.

        final MenuItem miIta = menu.findItem(R.id.menu_lang_ita);
		final MenuItem miEng = menu.findItem(R.id.menu_lang_eng);
        // toCheck is whichever of the two items is unchecked, while mLang takes the lowercased
        // title of the item that is checked now. The toggle then shows toCheck's title, and the
        // fragment handles toCheck as a selection.
        final MenuItem toCheck = (miIta.isChecked() ? miEng : miIta);
        mLang = (miIta.isChecked() ? miIta : miEng).getTitle().toString().toLowerCase();

        // set item
        item.setTitle(toCheck.getTitle());
		fragment.onOptionsItemSelected(toCheck);
	}

	/**
	 * Copies the checked language item's title onto the toggle; when neither item is checked, the
	 * English item's title is used.
	 */
	private void checkLangOptionsMenu(Menu menu) {
		String checkText;
		if (menu.findItem(R.id.menu_lang_ita).isChecked())
			checkText = menu.findItem(R.id.menu_lang_ita).getTitle().toString();
		else
			checkText = menu.findItem(R.id.menu_lang_eng).getTitle().toString();
		menu.findItem(R.id.menu_lang_toggle).setTitle(checkText);
	}

	public void setContext(Context context) {
		mContext = context;
        if (mLang == null)
            checkSetUserLanguagePreference();
    }

	public String getLang() {
		if (mLang == null)
            checkSetUserLanguagePreference();

		return mLang;
	}

	public void setLang(Menu menu, String lang) {
		mLang = lang;
        // Any code other than "en", compared ignoring case, checks the Italian item, and a null
        // lang throws.
        boolean isEnglish = mLang.equalsIgnoreCase( Locale.ENGLISH.getLanguage() );
        menu.findItem(isEnglish ? R.id.menu_lang_eng : R.id.menu_lang_ita).setChecked(true);
		checkLangOptionsMenu(menu);
	}

	/**
	 * English if the active language is English, Italian otherwise.
	 */
	public Locale getLocale() {
		// For example, "EN" gives Locale.ENGLISH, while "it" or any other code gives Locale.ITALY.
		return getLang().equalsIgnoreCase(Locale.ENGLISH.getLanguage()) ? Locale.ENGLISH : Locale.ITALY;
	}

}
