/*
 * Shows the detail screen for one event. onCreate reads the event and an optional category item
 * from the arguments. onCreateView then inflates the layout, plugs layouts into its two view
 * stubs, colors the labels and binds the event data, in that order. fetchViews must run first,
 * because bindColor and bindData work on the views it finds and on the buy-row view it inflates.
 * Subclasses can pass other stub layouts and color-id lists through the protected methods. For
 * translatable events, labels and date/time formats come from the shared locale strings and
 * language manager on DetailsMainFragment instead of app resources and the default locale.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import it.seat.model.adapter.wrapper.PopupWindowEvent;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.geo.GeoUtils;
import it.seat.model.ppg.IEvent;
import it.seat.tuttocitta.R;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;
import it.seat.widget.NetImageView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Main fragment for event details screen. The arguments Bundle must contain a parcelable {@link IEvent}
 * and a serializable {@link TrovaQuiItem}.
 */
public class DetailsEventContentFragment extends AMainActivityFragment
{
    private NetImageView          imgDetail;
    protected TextView            txtCategory;
    protected TextView            txtName;
    private TextView              txtAddress;
    private TextView              txtDate;
    private TextView              txtTime;
    private TextView              txtInfo;
    private TextView              txtDescription;
    protected View                btnTicket;
    /**
     * Required: fetchViews and bindData use it without a null check.
     */
    protected IEvent              mEvent;

    /**
     * May be null. bindColor then does nothing, and bindData shows a dash for the category and
     * takes the period from the event's own start and finish dates.
     */
    protected TrovaQuiItem         mTqItem;

    /** Resources id that need to be colorized with the retrieved category color. For ListView fragment add here
     * the main ListView related resource id */
    private static final int[] COLORIZE_FIELDS = {
            R.id.details_address_textview_label,
            R.id.details_date_textview_label,
            R.id.details_time_textview_label,
            R.id.details_info_textview_label,
            R.id.details_item_accent };

    /**
     * Both values are read before any view is built, so the arguments Bundle must be set. An
     * absent item simply stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extra = getArguments();
        mEvent = extra.getParcelable("extra_details_event_content");
        mTqItem = (TrovaQuiItem) extra.getSerializable("extra_trovaqui_catselected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_details_event_content, container, false);
        // Passes the base title layout and the TicketOne buy-row layout into the stubs.
        fetchViews(root, R.layout.fragment_details_event_content_title, R.layout.include_buy_row_ticketone);
        bindColor(root, COLORIZE_FIELDS);
        bindData();
        return root;
    }

    /**
     * Each stub is looked up and inflated once. After inflate a ViewStub leaves the hierarchy, so
     * a second call on the same root would not find it. The view returned by the buy-row inflate
     * becomes btnTicket, which bindData later shows or removes.
     */
    protected void fetchViews(View root, int fragmentLayout, int buyRowIncludeLayout)
    {
        ((ViewStub) root.findViewById(R.id.details_title_stub)).setLayoutResource(fragmentLayout);
        ((ViewStub) root.findViewById(R.id.details_title_stub)).inflate();

        ((ViewStub) root.findViewById(R.id.details_buy_row_stub)).setLayoutResource(buyRowIncludeLayout);
        btnTicket = ((ViewStub) root.findViewById(R.id.details_buy_row_stub)).inflate();

        imgDetail = (NetImageView) root.findViewById(R.id.details_image);

        txtCategory = (TextView) root.findViewById(R.id.fragment_details_event_item_category);
        txtName = (TextView) root.findViewById(R.id.fragment_details_event_item_title);

        txtAddress = (TextView) root.findViewById(R.id.details_address_textview);
        txtDate = (TextView) root.findViewById(R.id.details_date_textview);
        txtTime = (TextView) root.findViewById(R.id.details_time_textview);
        txtInfo = (TextView) root.findViewById(R.id.details_info_textview);
        txtDescription = (TextView) root.findViewById(R.id.details_description_textview);

        // Only translatable events overwrite the four label texts with entries from the shared
        // locale string table. Otherwise the layout's own texts stay.
        if(mEvent.isTranslatable())
        {
            ((TextView) root.findViewById(R.id.details_address_textview_label)).setText(DetailsMainFragment.sLocaleStrings.get(R.string.tq_info_window_where));
            ((TextView) root.findViewById(R.id.details_date_textview_label)).setText(DetailsMainFragment.sLocaleStrings.get(R.string.tq_info_window_when));
            ((TextView) root.findViewById(R.id.details_time_textview_label)).setText(DetailsMainFragment.sLocaleStrings.get(R.string.tq_info_window_time));
            ((TextView) root.findViewById(R.id.details_info_textview_label)).setText(DetailsMainFragment.sLocaleStrings.get(R.string.tq_info_window_money));
        }
    }

    /**
     * Binds color to fields
     *
     * @param root here is EventContentFragment root
     * @param data here is static ids list, ids defines in child view
     */
    protected void bindColor(View root, int[] data)
    {
        // Without a category item nothing is colored and the layout keeps its own colors.
        if(mTqItem!=null) {
            // The item supplies a color resource id, which is resolved to an actual color here.
            int color = getResources().getColor(mTqItem.getOptionalColorRes());
            // Ids not found under root are skipped. A TextView gets a text color, and any other
            // view, such as the accent view if it is not a TextView, gets a background color.
            for(Integer fieldResId : data)
            {
                View v = root.findViewById(fieldResId);
                if(v instanceof TextView)
                {
                    ((TextView) v).setTextColor(color);
                } else if(v != null)
                {
                    v.setBackgroundColor(color);
                }
            }
        }
    }

    /**
     * The view is never hidden: a null or empty value shows a dash placeholder, and a null view is
     * ignored.
     */
    protected void checkSetHide(TextView text, CharSequence value)
    {
        if(text != null)
        {
            if(TextUtils.isEmpty(value))
            {
                text.setText("-");
            }
            else
            {
                text.setText(value);
            }
        }

    }

    protected void bindData()
    {
        // The picture is loaded from the event's medium-size image URL.
        imgDetail.setImageUrl(mEvent.getPctMedium());

        // The category text carries HTML markup, so it is parsed rather than shown raw. Without a
        // category item there is no category text, and the event's own dates bound the period.
        checkSetHide(txtCategory, mTqItem != null ? Html.fromHtml(mTqItem.getText()) : null);
        // The item's from/to calendars win over the event's own start and finish dates. So when an
        // item is present, its getWhenFrom and getWhenTo must not be null.
        Date from = mTqItem != null ? mTqItem.getWhenFrom().getTime() : mEvent.getDtStart();
        Date to = mTqItem != null ? mTqItem.getWhenTo().getTime() : mEvent.getDtFinish();
        checkSetHide(txtName, mEvent.getName());

        checkSetHide(txtAddress, GeoUtils.getFullAddress(getActivity(), mEvent));

        if(mEvent.isTranslatable())
        {
            // The shown period is bounded by the from/to range above, passed as dates.
            checkSetHide(txtDate, PopupWindowEvent.getPeriodString(getActivity(), mEvent, from, to,
                    DateFormat.getDateInstance(DateFormat.LONG, DetailsMainFragment.sLangManager.getLocale()), DetailsMainFragment.sLocaleStrings));

            // The time and the price also follow the shared locale, so the whole block uses one
            // language.
            checkSetHide(txtTime, DateFormat.getTimeInstance(DateFormat.SHORT, DetailsMainFragment.sLangManager.getLocale()).format(mEvent.getOrario()));
            checkSetHide(txtInfo, PopupWindowEvent.getPriceString(getActivity(), mEvent, DetailsMainFragment.sLocaleStrings));
        }
        else
        {
            // Non-translatable events use the overloads without a locale table, and the JVM
            // default locale for the time.
            checkSetHide(txtDate, PopupWindowEvent.getPeriodString(getActivity(), mEvent, from, to));

            checkSetHide(txtTime, DateFormat.getTimeInstance(DateFormat.SHORT).format(mEvent.getOrario()));
            checkSetHide(txtInfo, PopupWindowEvent.getPriceString(getActivity(), mEvent));
        }


        // A non-empty description is parsed as HTML. An empty one shows a fixed placeholder, taken
        // from the locale table when translatable and from app resources otherwise.
        if(!TextUtils.isEmpty(mEvent.getDescription()))
        {
            txtDescription.setText(Html.fromHtml(mEvent.getDescription()));
        }
        else
        {
            if(mEvent.isTranslatable())
            {
                txtDescription.setText(DetailsMainFragment.sLocaleStrings.get(R.string.event_detail_no_descr));
            }
            else
            {
                txtDescription.setText(R.string.event_detail_no_descr);
            }
        }

        // Only TicketOne events show the buy row. The others set it to GONE, so it takes no space.
        if(mEvent.isTicketOne())
        {
            btnTicket.setVisibility(View.VISIBLE);
            btnTicket.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Opens the event's link through the web-view intent built by Utility.
                    Intent intent = Utility.getWebViewIntent(getActivity(), mEvent.getLink(), true);
                    getActivity().startActivity(intent);

                    // Records an INFO statistic tagged with the event's engine type.
                    Statistics.getInstance().sendStatPoiDetail(mEvent.getEngineType(), "INFO", null);
                }
            });
        }
        else
        {
            btnTicket.setVisibility(View.GONE);
        }
    }

}
