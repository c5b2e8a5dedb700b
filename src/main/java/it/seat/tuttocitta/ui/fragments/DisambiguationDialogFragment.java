/*
 * Shows a dialog that lists the candidate addresses from a geocoding answer and passes the user's
 * pick to a listener. newInstance stores the ambiguous text, the LBSRoot answer and a field id in
 * the arguments. onCreateDialog rebuilds the list and the title from those arguments each time the
 * dialog is created. setTarget supplies the listener and the request code that is reported when
 * the dialog is cancelled.
 */
package it.seat.tuttocitta.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import it.seat.model.geo.GeoLocation;
import it.seat.model.geo.GeoUtils;
import it.seat.model.lbs.LBSRoot;
import it.seat.tuttocitta.R;

import java.util.ArrayList;

/**
 * Fragment di dialog che mostra una AlertDialog per disambiguare un indirizzo comunicando la
 * scelta al listener impostato.
 */
public class DisambiguationDialogFragment extends DialogFragment {
    /**
     * Set only by setTarget and not kept in the arguments. A fragment recreated by the system has
     * no listener until setTarget is called again, and choices or cancels are silently dropped.
     */
    private AmbiguitySolvedListener mListener;

    public static DisambiguationDialogFragment newInstance(final String ambiguousAddress, final LBSRoot lbsAnswer, int fieldId) {
        final DisambiguationDialogFragment frag = new DisambiguationDialogFragment();
        final Bundle args = new Bundle();
        args.putString("ambiguousAddress", ambiguousAddress);
        args.putInt("fieldId", fieldId);
        args.putParcelable("lbsAnswer", lbsAnswer);
        frag.setArguments(args);
        frag.setCancelable(true);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String ambiguousAddress = getArguments().getString("ambiguousAddress");
        final LBSRoot lbs = getArguments().getParcelable("lbsAnswer");
        final int fieldId = getArguments().getInt("fieldId");

        assert lbs != null;
        final ArrayList<GeoLocation> founds = lbs.getTopoAddr();
        // Builds one label per candidate, in the same order as founds, so the clicked index
        // `which` maps back to founds.get(which). An empty list gives a dialog with a title and no
        // items.
        String[] choosed = new String[founds.size()];
        int i = 0;
        for (GeoLocation topo : founds) {
            choosed[i++] = GeoUtils.getFullAddress(getActivity(), lbs, topo);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int titleRes;
        // An outcod of 2 selects the street title; any other value selects the town title.
        switch (lbs.getOutcod()) {
            case 2:
                titleRes = R.string.common_street_disambiguation_addr;
                break;
            default:
                titleRes = R.string.common_town_disambiguation_with_com;
                break;

        }

        // The ambiguous address is placed into the title string first, and the result is then
        // parsed as HTML.
        builder.setTitle(Html.fromHtml(getString(titleRes, ambiguousAddress)))
                .setItems(choosed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onAmbiguitySolved(lbs, founds.get(which), fieldId);
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Because the dialog is cancelable, back or an outside touch ends up here. The listener
        // gets null lbs and geo, and the request code from setTarget takes the place of the field
        // id.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onAmbiguitySolved(null, null, getTargetRequestCode());
        }
    }

    /**
     * Metodo pubblico per impostare il listener in ascolto degli eventi generati da questo
     * Fragment
     *
     * @param listener Oggetto che implementa {@link DisambiguationDialogFragment.AmbiguitySolvedListener}
     */
    public void setTarget(final AmbiguitySolvedListener listener, int requestCode) {
        mListener = listener;
        // No target fragment is set; this only stores the request code that onCancel reads back
        // with getTargetRequestCode.
        setTargetFragment(null, requestCode);
    }

    /**
     * Interfaccia usata per comunicare la scelta dell'utente.
     */
    public interface AmbiguitySolvedListener {
        public abstract void onAmbiguitySolved(final LBSRoot lbs, final GeoLocation geo, int fieldId);
    }
}
